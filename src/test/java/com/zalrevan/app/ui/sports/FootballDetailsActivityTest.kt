/*
 * A game's details page (assets/sports-center, served as /sports/ in the screen's WebView) against
 * the stand-ins: opened with a game of the agenda, the page is handed the stand-in's details
 * (score, minute, updated_at) through window.renderMatch, and again after the 30 s refresh. A game
 * whose id is not 20 hex characters closes the screen. Robolectric runs no JavaScript, so the test
 * finishes the page load itself and reads the calls Kotlin makes.
 */
package com.zalrevan.app.ui.sports

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.google.gson.Gson
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.views
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FootballDetailsActivityTest {
    @Before
    fun signIn() {
        signInProviderLine()
    }

    private fun open(game: String) = Robolectric.buildActivity(
        FootballDetailsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), FootballDetailsActivity::class.java).putExtra("game", game),
    ).setup().get()

    @Test
    fun thePageShowsTheStandinsDetailsAndRefreshesThem() {
        val game = runBlocking { ScreenApiGateway.footballAgenda() }!!.items!!.first()
        val web = views(open(Gson().toJson(game)).window.decorView).filterIsInstance<WebView>().first()
        assertTrue(shadowOf(web).lastLoadedUrl == "https://appassets.androidplatform.net/sports/index.html")
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val fromServer = { shadowOf(web).lastEvaluatedJavascript.orEmpty().let { it.startsWith("window.renderMatch(") && "updated_at" in it } }
        settle(fromServer)
        val shown = shadowOf(web).lastEvaluatedJavascript
        listOf(game.id, game.home, "\"score\"", "\"status\"").forEach { assertTrue(it, it in shown) }
        web.evaluateJavascript("void 0", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        settle(fromServer)
        assertTrue(fromServer())
    }

    @Test
    fun aGameWithoutAProperIdClosesTheScreen() {
        assertTrue(open("""{"id":"g-1","home":"A","away":"B"}""").isFinishing)
    }
}
