/*
 * Logs the first home card draw once per fragment, with the section count and total card count,
 * then reports the activity fully drawn.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.util.PerformanceTrace

private class HomeFirstCardsDrawnRunnable(
    private val view: android.view.View,
    private val fragment: HomeFragment,
    private val sections: List<HomeSection>
) : Runnable {
    override fun run() {
        if (fragment.firstHomeFrameLogged || fragment._binding == null) return
        // The flag is set first, so any later run returns early.
        fragment.firstHomeFrameLogged = true
        PerformanceTrace.mark(
            "home_first_cards_drawn",
            fragment.homeOpenedAtMs,
            "sections=${sections.size}, cards=${sections.sumOf { it.contents.size }}"
        )
        // A null activity skips the call, and a failure is logged rather than thrown.
        runCatching { fragment.activity?.reportFullyDrawn() }
            .onFailure { PerformanceTrace.error("home_report_fully_drawn_failed", it) }
    }
}
