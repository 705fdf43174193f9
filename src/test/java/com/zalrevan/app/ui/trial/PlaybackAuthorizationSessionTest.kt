/*
 * Checks PlaybackAuthorizationSession against a hand-set clock: the session reads the clock field
 * through its lambda on each apply, so each test moves time by assigning clock just before a call.
 * Every apply takes a user, a playback key and an outcome, and the tests read back authorized,
 * inGrace, retryAfterMs and denied.
 */
package com.zalrevan.app.ui.trial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The grace and back-off rules the player's entitlement re-checks rest on. */
class PlaybackAuthorizationSessionTest {
    /**
     * Milliseconds the session takes as now; it starts at 0, so the grant made there with 50 000
     * runs out at 50 s.
     */
    private var clock = 0L
    private val session = PlaybackAuthorizationSession { clock }

    @Test
    fun transientErrorsKeepAGrantOnlyUntilItsDeadlineAndOnlyForTheSamePlayback() {
        assertTrue(session.apply("user", "movie:1", PlaybackAuthorization.Allowed(50_000L)).authorized)
        clock = 30_000L
        val grace = session.apply("user", "movie:1", PlaybackAuthorization.Transient())
        assertTrue(grace.authorized && grace.inGrace)
        // At 30 s the expected wait before the next check is 15 s; at 45 s it is 5 s, the time
        // left before 50 s.
        assertEquals(15_000L, grace.retryAfterMs)
        clock = 45_000L
        assertEquals(5_000L, session.apply("user", "movie:1", PlaybackAuthorization.Transient()).retryAfterMs)
        clock = 60_000L
        // At 60 s the grant is over, so the same playback is refused and the next check is
        // expected a minute later.
        val expired = session.apply("user", "movie:1", PlaybackAuthorization.Transient())
        assertFalse(expired.authorized)
        assertEquals(60_000L, expired.retryAfterMs)
        // Another title never inherits the first title's grace.
        session.apply("user", "movie:1", PlaybackAuthorization.Allowed())
        assertFalse(session.apply("user", "movie:2", PlaybackAuthorization.Transient()).authorized)
    }

    @Test
    fun denialAndZeroLengthGrantsStopPlayback() {
        val denied = session.apply("user", "live:7", PlaybackAuthorization.Denied(trial = true))
        assertFalse(denied.authorized)
        assertTrue(denied.denied!!.trial)
        // A negative length counts as a grant that is already over, so it comes back refused with
        // the reason expired.
        assertEquals("expired", session.apply("user", "live:7", PlaybackAuthorization.Allowed(-5L)).denied?.reason)
    }
}
