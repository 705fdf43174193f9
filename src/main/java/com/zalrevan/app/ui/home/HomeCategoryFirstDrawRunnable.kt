/*
 * Logs the first draw of the category grid once per fragment, timed from categoryOpenedAtMs, with
 * the grid adapter's item count at run time.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace

private class HomeCategoryFirstDrawRunnable(
    private val view: android.view.View,
    private val fragment: HomeFragment
) : Runnable {
    override fun run() {
        if (fragment.firstCategoryFrameLogged || fragment._binding == null) return
        // The flag is set first, so later runs return early.
        fragment.firstCategoryFrameLogged = true
        PerformanceTrace.mark(
            "category_first_cards_drawn",
            fragment.categoryOpenedAtMs,
            "cards=${fragment.categoryGridAdapter.itemCount}"
        )
    }
}
