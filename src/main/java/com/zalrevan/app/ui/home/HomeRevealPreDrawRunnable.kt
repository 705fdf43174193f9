/*
 * Records the home_return_frame trace mark from a start time when run, unless the fragment has
 * lost its binding or is hidden.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.util.PerformanceTrace

private class HomeRevealPreDrawRunnable(
    private val view: android.view.View,
    private val fragment: HomeFragment,
    private val started: Long
) : Runnable {
    override fun run() {
        if (fragment._binding != null && !fragment.isHidden) {
            PerformanceTrace.mark("home_return_frame", started)
        }
    }
}
