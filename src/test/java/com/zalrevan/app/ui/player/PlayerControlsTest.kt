/*
 * The player's own controls, on an episode of "Distrito Sul" (series 2001, episode 2001101) that
 * the stand-ins serve as protected media (a silent 48 min WAV on media.example), started behind
 * PlaybackEntitlement with Ana's trial account signed in: play/pause, the 10 s forward step and the
 * seek bar; the speed menu (1.5x) and the quality menu (this audio-only media offers only
 * "Automática", which lifts an earlier height cap); the lock overlay; and skip intro, shown inside
 * the stand-in's intro markers (30-95 s) and seeking to their end.
 */
package com.zalrevan.app.ui.player

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.signInProviderLine
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val episode = "https://media.example/zalrevan-api/media-protected/episode/2001101.wav?kind=episode&id=2001101"
    private lateinit var controller: ActivityController<PlayerActivity>
    private val activity get() = controller.get()
    private val player get() = activity.player!!

    @Before
    fun signIn() {
        signInProviderLine()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
    }

    @After
    fun close() {
        controller.close()
    }

    /** Opens the player on the episode and waits until its controls are bound (behind the check). */
    private fun open() {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("extra_video_url", episode)
            .putExtra("extra_title", "Chegada").putExtra("extra_content_id", 2001).putExtra("extra_content_type", "SERIES")
            .putExtra("extra_content_title", "Distrito Sul")
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        waitFor { activity.binding.btnPlayPause.hasOnClickListeners() }
    }

    /**
     * Presses play/pause the moment playback starts. Robolectric's audio sink drains media as fast
     * as it arrives, so "playing" lasts only moments between rebuffers; pausing then holds it.
     */
    private fun pauseOnceItPlays() {
        var paused = false
        val press = { if (!paused) { paused = true; activity.binding.btnPlayPause.performClick() } }
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) press() }
        })
        if (player.isPlaying) press()
        waitFor { paused }
    }

    /** Picks row [index] of the list dialog the last click opened. */
    private fun pick(index: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pauseStepForwardAndTheSeekBarMoveThePlayback() {
        open()
        pauseOnceItPlays()
        assertFalse(player.playWhenReady)
        val at = player.currentPosition
        activity.binding.btnForward.performClick()
        assertEquals(at + 10_000L, player.currentPosition)
        waitFor { activity.binding.seekBar.max > 0 }
        val bar = activity.binding.seekBar
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = 600_000
        listener.onStopTrackingTouch(bar)
        assertEquals(600_000L, player.currentPosition)
    }

    @Test
    fun speedAndQualityMenusApplyTheirChoice() {
        open()
        activity.binding.btnSpeed.performClick()
        pick(4)
        assertEquals(1.5f, player.playbackParameters.speed)
        assertEquals("1.5x", activity.binding.btnSpeed.text.toString())
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().setMaxVideoSize(Int.MAX_VALUE, 480).build()
        activity.binding.btnQuality.performClick()
        assertEquals(1, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
        pick(0)
        assertEquals(Int.MAX_VALUE, player.trackSelectionParameters.maxVideoHeight)
        assertEquals("Automática", activity.binding.btnQuality.text.toString())
    }

    @Test
    fun theLockHidesTheControlsUntilUnlocked() {
        open()
        activity.binding.btnLock.performClick()
        assertEquals(View.VISIBLE, activity.binding.lockOverlay.visibility)
        assertEquals(View.GONE, activity.binding.controlsOverlay.visibility)
        activity.binding.btnUnlock.performClick()
        assertEquals(View.GONE, activity.binding.lockOverlay.visibility)
        assertEquals(View.VISIBLE, activity.binding.controlsOverlay.visibility)
    }

    @Test
    fun skipIntroShowsInsideTheIntroAndSeeksToItsEnd() {
        open()
        pauseOnceItPlays()
        // The sink may have drained past the intro before the pause landed: go back into it.
        activity.seekActiveTo(40_000L)
        waitFor { activity.binding.btnSkipIntro.visibility == View.VISIBLE }
        activity.binding.btnSkipIntro.performClick()
        assertTrue(player.currentPosition >= 95_000L)
        assertEquals(View.GONE, activity.binding.btnSkipIntro.visibility)
    }

    /** Runs the main looper (and so the player's callbacks) until [done], for at most 60 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
