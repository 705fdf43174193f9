/*
 * Waiting helpers of the tests that run against the stand-ins: the app's calls run on
 * Dispatchers.IO, so the main looper is idled 100 ms at a time until the condition holds
 * (15 s of real time at most); views lists a view tree in layout order.
 */
package com.zalrevan.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun settle(until: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!until() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
