/*
 * Drives NavigationGate.tryAcquire on Robolectric's controllable clock, stepping it forward to
 * land first inside the window and then past it.
 */
package com.zalrevan.app.util

import android.app.Application
import android.os.SystemClock
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The debounce every screen's navigation goes through: one launch per channel and window. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationGateTest {
    @Test
    fun aSecondPressInsideTheWindowIsRefusedWhileOtherChannelsStayFree() {
        // The channel name carries the current clock reading, so the gate holds no earlier record
        // of it.
        val channel = "test-${SystemClock.elapsedRealtime()}"
        assertTrue(NavigationGate.tryAcquire(channel, windowMs = 650L))
        ShadowSystemClock.advanceBy(Duration.ofMillis(400))
        // 400 ms after the first acquire is inside the 650 ms window, so this press is refused.
        assertFalse(NavigationGate.tryAcquire(channel, windowMs = 650L))
        assertTrue(NavigationGate.tryAcquire("$channel-other", windowMs = 650L))
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        // At 700 ms the window from the first acquire has passed; the refused press at 400 ms did
        // not restart it, or this would fail.
        assertTrue(NavigationGate.tryAcquire(channel, windowMs = 650L))
    }
}
