/*
 * Checks DlnaPlaybackController's session rules against ScriptedRemote, a DlnaRemote whose answers
 * each test swaps and whose calls it logs in order. The controller runs on an Unconfined scope.
 * Each connect, toggle, seek, refresh and disconnect therefore runs on the test thread until it
 * first suspends, so state can be asserted right after the call. Only playGate makes a command
 * stay pending. JUnit builds a new instance for each test, so remote, controller and errors start
 * fresh every time.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.cast.dlna.DlnaDevice
import com.zalrevan.app.cast.dlna.DlnaException
import com.zalrevan.app.cast.dlna.DlnaLoadResult
import com.zalrevan.app.cast.dlna.DlnaRemote
import com.zalrevan.app.cast.dlna.DlnaStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The session rules the player's TV controls rest on, over a scripted DlnaRemote. */
class DlnaPlaybackControllerTest {
    private val tv = DlnaDevice("uuid:tv", "Sala", "ACME", "http://10.0.0.9/d.xml", "http://10.0.0.9/av", "urn:schemas-upnp-org:service:AVTransport:1")
    /**
     * positionMs 60_000 is where the TV is asked to start, and the load call logs 60000.
     * durationMs 0 is later filled in from the TV's answers, as the returnToPhone check in the
     * first test shows.
     */
    private val movie = TvMedia("http://cdn.example/m.mp4", "Filme", "video/mp4", false, 60_000, 0, true)

    private class ScriptedRemote : DlnaRemote {
        // The default load answer has the TV report a start at 61_000 rather than the requested
        // 60_000, a 600_000 duration and a warning. The first test expects these as positionMs and
        // notice.
        var load: () -> DlnaLoadResult = { DlnaLoadResult("PLAYING", null, warning = "Confira a retomada na TV.", positionMs = 61_000, durationMs = 600_000) }
        var status: () -> DlnaStatus = { DlnaStatus("PAUSED_PLAYBACK", 125_000, 600_000) }
        var seekError: DlnaException? = null
        // When set, play suspends until the gate is completed, which keeps the controller's
        // command busy.
        var playGate: CompletableDeferred<Unit>? = null
        val calls = mutableListOf<String>()

        override suspend fun load(device: DlnaDevice, url: String, title: String, mimeType: String, isLive: Boolean, startPositionMs: Long, autoplay: Boolean): DlnaLoadResult {
            calls += "load $url $startPositionMs"
            return load()
        }
        override suspend fun play(device: DlnaDevice) { calls += "play"; playGate?.await() }
        override suspend fun pause(device: DlnaDevice) { calls += "pause" }
        // The call is logged before the scripted error is thrown, so refused seeks still appear in
        // calls.
        override suspend fun seek(device: DlnaDevice, positionMs: Long) { calls += "seek $positionMs"; seekError?.let { throw it } }
        override suspend fun stop(device: DlnaDevice) { calls += "stop" }
        // getStatus is not logged, so calls lists only the commands sent to the TV.
        override suspend fun getStatus(device: DlnaDevice): DlnaStatus = status()
    }

    private val remote = ScriptedRemote()
    private val controller = DlnaPlaybackController(CoroutineScope(Dispatchers.Unconfined), remote)
    private val errors = mutableListOf<String>()

    @Test
    fun aSessionLoadsAtTheSavedPositionAndReturnsToThePhoneWhereTheTvStopped() {
        var connected: Pair<Boolean, String>? = null
        controller.connect(tv, movie) { ok, message -> connected = ok to message }
        var state = controller.state.value
        assertEquals(true, connected?.first)
        assertTrue(state.active && state.playing && state.seekSupported && state.hasFreshPosition)
        assertEquals(61_000L, state.positionMs)
        assertEquals("Confira a retomada na TV.", state.notice)

        // playing is true after connect, so toggle pauses. A seek to 900_000, past the 600_000
        // duration, is clamped and logged as seek 600000.
        controller.toggle(errors::add)
        controller.seek(900_000, errors::add)
        state = controller.state.value
        assertFalse(state.playing)
        assertEquals(600_000L, state.positionMs)

        var last: TvPlaybackState? = null
        // The position handed back, 125_000, is the scripted status answer, not the 600_000 the
        // last seek left. returnToPhone keeps the movie with that position, the TV's duration and
        // autoplay off.
        controller.disconnect({ last = it }, errors::add)
        assertEquals(listOf("load http://cdn.example/m.mp4 60000", "pause", "seek 600000", "stop"), remote.calls)
        assertEquals(125_000L, last?.positionMs)
        assertEquals(movie.copy(positionMs = 125_000, durationMs = 600_000, autoplay = false), controller.state.value.returnToPhone)
        assertNull(controller.state.value.device)
        // consumeOutcome clears the hand-back and leaves the default state.
        controller.consumeOutcome()
        assertEquals(TvPlaybackState(), controller.state.value)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun aFailedLoadKeepsOnlyWhatTheTvMayStillShow() {
        controller.connect(tv, movie) { _, _ -> }
        val playing = controller.state.value
        // A failure that says the TV may still show the earlier media leaves the earlier state
        // exactly as it was.
        remote.load = { throw DlnaException("parada não confirmada", remoteMayBePlaying = true, previousMediaRetained = true) }
        controller.connect(tv, movie.copy(url = "http://cdn.example/e2.mp4")) { _, _ -> }
        assertEquals(playing, controller.state.value)

        // When the TV may be playing but nothing was retained, the device is kept, yet the session
        // is neither active nor connecting.
        remote.load = { throw DlnaException("a TV pode estar tocando", remoteMayBePlaying = true) }
        controller.connect(tv, movie) { _, _ -> }
        assertEquals(tv, controller.state.value.device)
        assertFalse(controller.state.value.active || controller.state.value.connecting)

        var result: Pair<Boolean, String>? = null
        // A plain refusal reports false with the exception's message and resets to the default
        // state.
        remote.load = { throw DlnaException("recusado") }
        controller.connect(tv, movie) { ok, message -> result = ok to message }
        assertEquals(false to "recusado", result)
        assertEquals(TvPlaybackState(), controller.state.value)
    }

    @Test
    fun commandsRunOneAtATimeAndRefusalsTurnFeaturesOff() {
        remote.load = { DlnaLoadResult("STOPPED", null) }
        controller.connect(tv, movie.copy(autoplay = false)) { _, _ -> }
        // play now suspends, so toggle keeps the command busy; it plays because STOPPED with
        // autoplay off left the session not playing. The seek and refresh issued behind it are
        // dropped, not queued. No seek appears in calls, and errors later holds only the two
        // messages from the second half.
        remote.playGate = CompletableDeferred()
        controller.toggle(errors::add)
        controller.seek(10_000, errors::add)
        controller.refresh(errors::add)
        assertTrue(controller.state.value.commandBusy)
        // Completing the gate resumes play on this thread (Unconfined), so busy clears before the
        // next line runs.
        remote.playGate!!.complete(Unit)
        assertFalse(controller.state.value.commandBusy)
        assertEquals(listOf("load http://cdn.example/m.mp4 60000", "play"), remote.calls)

        // UPnP error 710 on a seek turns seekSupported off, and the message still reaches errors.
        remote.seekError = DlnaException("não suportado", upnpErrorCode = 710)
        controller.seek(10_000, errors::add)
        assertFalse(controller.state.value.seekSupported)
        // A failing status read marks the TV as not responding.
        remote.status = { throw DlnaException("sem resposta") }
        controller.refresh(errors::add)
        assertFalse(controller.state.value.responding)
        assertEquals(listOf("não suportado", "sem resposta"), errors)
    }
}
