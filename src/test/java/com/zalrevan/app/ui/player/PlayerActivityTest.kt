/*
 * The player's three jobs run as the host runs them, against the stand-ins of stubs/: a film starts
 * at its saved position (60 s) and its progress is saved on stop; at the end of an episode the 10 s
 * countdown plays the next one; the next-channel button switches a live channel to its neighbour
 * in the stand-ins' catalogue (3001 -> 3002). Each starts behind PlaybackEntitlement with Ana's
 * trial account signed in, and each media plays (STATE_READY, playing, no error).
 */
package com.zalrevan.app.ui.player

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player
import com.zalrevan.app.assertPlays
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.signInProviderLine
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/**
 * ExoPlayer runs as Robolectric runs it, on the stand-ins' streams of Ana's line (ana501): the film's
 * and episodes' MP4 and the channels' HLS and TS; the first episode starts 3 s before its end.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<PlayerActivity>? = null

    @Before
    fun signIn() {
        signInProviderLine()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
    }

    @After
    fun close() {
        controller?.close()
    }

    @Test
    fun aMovieStartsAtItsSavedPositionAndSavesProgress() {
        launch(url("movie", 1001), "Rota de Fuga", 1001, "MOVIE") { putExtra("extra_start_position", 60_000L) }
        waitFor { player().playbackState == Player.STATE_READY }
        assertTrue(player().currentPosition >= 60_000L)
        assertPlays(player())
        controller!!.pause().stop()
        runBlocking { WatchProgressStore(app).awaitPendingWrites() }
        val saved = WatchProgressStore(app).get(1001, "MOVIE")!!
        assertEquals(url("movie", 1001), saved.videoUrl)
        assertTrue(saved.positionMs in 60_000L until 570_000L)
    }

    @Test
    fun theNextEpisodeFollowsWhenTheCountdownEnds() {
        val activity = launch(url("series", 2001101), "Episódio 1", 2001, "SERIES") {
            putExtra("extra_start_position", 597_000L)
            putExtra("extra_episode_urls", arrayOf(url("series", 2001101), url("series", 2001102)))
            putExtra("extra_episode_titles", arrayOf("Episódio 1", "Episódio 2"))
            putExtra("extra_current_index", 0)
        }
        assertPlays(player())
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(1, activity.currentIndex)
        assertEquals(url("series", 2001102), activity.currentVideoUrl)
        assertEquals(url("series", 2001102), player().currentMediaItem?.localConfiguration?.uri.toString())
        assertPlays(player())
    }

    @Test
    fun aLiveChannelSwitchesToItsNeighbour() {
        val activity = launch(url("live", 3001, "m3u8"), "Zalrevan Esportes 1", 3001, "LIVE") { }
        assertPlays(player())
        activity.binding.btnNextEpisode.performClick()
        waitFor { activity.currentContent.id != 3001 }
        assertEquals(3002, activity.currentContent.id)
        assertNotEquals(url("live", 3001, "m3u8"), activity.currentVideoUrl)
        assertEquals(activity.currentVideoUrl, player().currentMediaItem?.localConfiguration?.uri.toString())
        assertPlays(player())
    }

    private fun url(kind: String, id: Int, ext: String = "mp4") = "https://iptv.example/$kind/ana501/linha501/$id.$ext"

    private fun player() = controller!!.get().player!!

    private fun launch(url: String, title: String, id: Int, type: String, extras: Intent.() -> Unit): PlayerActivity {
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_video_url", url).putExtra("extra_title", title)
            .putExtra("extra_content_id", id).putExtra("extra_content_type", type).putExtra("extra_content_title", title)
            .apply(extras)
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        return controller!!.get()
    }

    /** Runs the main looper (and so the player's callbacks) until [done], for at most 20 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }
}
