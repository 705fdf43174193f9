/*
 * The sports agenda page (assets/sports-hub, in SportsCenterView's WebView) against the stand-ins,
 * with Ana's provider line signed in. Robolectric runs no JavaScript, so the test plays the page's
 * part of the bridge: it finishes the page load, reads what Kotlin hands to window.renderSports,
 * and navigates to the /action/ URLs the page's buttons use (play?id=, reminder?id=). Watching the
 * 16:00 game picks its own channel 3001 and opens the player; its reminder carries the game's
 * start time and title.
 */
package com.zalrevan.app.ui.sports

import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.views
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FootballAgendaActivityTest {
    private val first = "a7c0e1b2d3f4a5b6c701"
    private lateinit var screen: FootballAgendaActivity
    private lateinit var web: WebView

    @Before
    fun openAgenda() {
        signInProviderLine()
        screen = Robolectric.buildActivity(FootballAgendaActivity::class.java).setup().get()
        web = views(screen.window.decorView).filterIsInstance<WebView>().first()
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        settle { shadowOf(web).lastEvaluatedJavascript.orEmpty().startsWith("window.renderSports(") }
    }

    /** Navigates as the page's button does: https://appassets.androidplatform.net/action/<name>?id=<game>. */
    private fun pageAction(name: String, id: String) {
        val url = Uri.parse("https://appassets.androidplatform.net/action/$name?id=$id")
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        settle { shadowOf(screen).peekNextStartedActivity() != null }
    }

    @Test
    fun thePageListsTheGamesAndWatchingOneOpensThePlayerOnItsChannel() {
        val rendered = shadowOf(web).lastEvaluatedJavascript
        listOf(first, "a7c0e1b2d3f4a5b6c702", "a7c0e1b2d3f4a5b6c703", "Porto Azul FC").forEach { assertTrue(it in rendered) }
        pageAction("play", first)
        val player = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(3001, player.getIntExtra("extra_content_id", 0))
        assertEquals("LIVE", player.getStringExtra("extra_content_type"))
        assertTrue(player.getStringExtra("extra_video_url")!!.contains("/3001."))
    }

    @Test
    fun aReminderCarriesTheGamesStartAndTitle() {
        pageAction("reminder", first)
        val insert = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.data)
        assertEquals("Atlético Serrano x Porto Azul FC", insert.getStringExtra(CalendarContract.Events.TITLE))
        val start = Regex("\"id\":\"$first\".*?\"starts_at\":\"([^\"]+)\"").find(shadowOf(web).lastEvaluatedJavascript)!!.groupValues[1]
        assertEquals(ZonedDateTime.parse(start).toInstant().toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
    }
}
