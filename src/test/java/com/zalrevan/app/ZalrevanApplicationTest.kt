/*
 * Start-up housekeeping: a memory trim the system sends the application (TRIM_MEMORY_BACKGROUND,
 * 40) reaches the playback engine (its preloaded player is released, the next is a new one), the
 * repository (the full catalogue loaded from the stand-in leaves memory) and the home caches (the
 * server-driven home the shell saved is read again from disk). The home's Screen API call is
 * measured (ApiNetworkMetrics); the preload records its media session (MediaNetworkMetrics), and so
 * does the player opening a stream. Own sandbox (instrumentedPackages): a fresh process, caches empty.
 */
package com.zalrevan.app

import android.content.ComponentCallbacks2
import android.content.Intent
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.ServerDrivenHomeCacheStore
import com.zalrevan.app.ui.player.PlaybackEngine
import com.zalrevan.app.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalrevan.app.sandbox.trim"])
class ZalrevanApplicationTest {
    @Test
    fun aBackgroundTrimReachesThePlayerTheCataloguesAndTheHomeCache() {
        signInProviderLine()
        val app = RuntimeEnvironment.getApplication() as ZalrevanApplication
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val homeCache = ServerDrivenHomeCacheStore(app)
        settle { homeCache.read("ana501") != null }
        val home = homeCache.read("ana501")
        assertTrue(ShadowLog.getLogsForTag("ZALREVAN-API").any { "action=home-v8, status=200" in it.msg })
        runBlocking { ContentRepository().getAllMovies() }
        assertTrue(ContentRepository().peekSearchPreview().isNotEmpty())
        PlaybackEngine.preload(app, "https://media-server.example/movie/ana501/linha501/1001.mp4")
        val player = PlaybackEngine.getOrCreate(app)
        assertTrue(ShadowLog.getLogsForTag("ZALREVAN-MEDIA").any { "session_start" in it.msg && "host=media-server.example" in it.msg })

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)

        assertNotSame(player, PlaybackEngine.getOrCreate(app))
        assertTrue(ContentRepository().peekSearchPreview().isEmpty())
        assertNotSame(home, homeCache.read("ana501"))
        assertNotNull(homeCache.read("ana501"))

        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        val stream = Intent(app, PlayerActivity::class.java).putExtra("extra_video_url", "https://media-server.example/movie/ana501/linha501/1002.mp4")
        val playing = Robolectric.buildActivity(PlayerActivity::class.java, stream).setup()
        val session = { ShadowLog.getLogsForTag("ZALREVAN-MEDIA").any { "session_start" in it.msg && "origin=player" in it.msg } }
        settle(session)
        assertTrue(session())
        playing.pause().stop().destroy()
    }
}
