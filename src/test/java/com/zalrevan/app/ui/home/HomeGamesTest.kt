/*
 * The home screen's two sports entries, in the shell as the app opens it, against the stand-ins
 * with Ana's trial account and provider line signed in: in today's games (the TV top card's
 * section) the first game card (a virtual live event, listed until its game ends) passes the
 * entitlement check and opens the player on the game's first channel (its source stream), which
 * plays; the
 * "Esportes do dia" rail shows the stand-in's agenda (three games) and a card opens that game's
 * details. A game with no current programme start ranks last, after the upcoming ones.
 */
package com.zalrevan.app.ui.home

import android.view.View
import com.google.gson.JsonParser
import com.zalrevan.app.MainActivity
import com.zalrevan.app.assertPlays
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Content
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.ui.sports.FootballDetailsActivity
import com.zalrevan.app.util.TodayGamesPolicy
import com.zalrevan.app.views
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeGamesTest {
    private lateinit var shell: MainActivity

    @Before
    fun openHome() {
        signInProviderLine()
        CustomerSessionStore(RuntimeEnvironment.getApplication())
            .save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun find(match: (View) -> Boolean): View? = views(shell.window.decorView).firstOrNull(match)

    @Test
    fun aTodaysGameCardOpensThePlayerOnItsChannel() {
        // Each game's card plays the game's first channel; the first card shown is tried.
        val channels = runBlocking { ScreenApiGateway.footballAgenda() }!!.items!!.associate { it.event_title!! to it.channels!!.first().id }
        val title = { v: View -> channels.keys.firstOrNull { v.isClickable && v.contentDescription?.startsWith(it) == true } }
        // The TV build's "today_games" top card makes this call.
        shell.openEditorialSectionFromHome("today_games", "Esportes")
        settle { find { title(it) != null } != null }
        val card = find { title(it) != null }!!
        card.performClick()
        settle { shadowOf(shell).peekNextStartedActivity() != null }
        val player = shadowOf(shell).nextStartedActivity
        val channel = channels.getValue(title(card)!!)
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(channel, player.getIntExtra("extra_content_id", 0))
        assertEquals("LIVE", player.getStringExtra("extra_content_type"))
        assertTrue(player.getStringExtra("extra_video_url")!!.contains("/$channel."))
        // The player takes the channel behind its own entitlement check.
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, player).setup()
        settle { screen.get().activeMediaUrl.isNotBlank() }
        assertEquals(player.getStringExtra("extra_video_url"), screen.get().activeMediaUrl)
        assertEquals(channel, screen.get().currentContent.id)
        assertPlays(screen.get().player!!)
        screen.pause().stop().destroy()
    }

    @Test
    fun theGamesRailShowsTheAgendaAndOpensAGamesDetails() {
        settle { find { it.tag == "home-game:a7c0e1b2d3f4a5b6c703" } != null }
        val rail = find { it.tag == "home-games-rail" }!!
        assertEquals(View.VISIBLE, rail.visibility)
        assertEquals(3, views(rail).count { it.tag?.toString()?.startsWith("home-game:") == true })
        find { it.tag == "home-game:a7c0e1b2d3f4a5b6c701" }!!.performClick()
        val details = shadowOf(shell).nextStartedActivity
        assertEquals(FootballDetailsActivity::class.java.name, details.component?.className)
        assertEquals("a7c0e1b2d3f4a5b6c701", JsonParser.parseString(details.getStringExtra("game")).asJsonObject["id"].asString)
    }

    @Test
    fun aGameWithoutAProgrammeStartRanksAfterTheUpcomingOnes() {
        val now = System.currentTimeMillis()
        val upcoming = Content(id = 1, title = "Jogo das oito", epgNowStartMs = now + 3_600_000, epgNowEndMs = now + 9_000_000)
        assertEquals(1, TodayGamesPolicy.eventRank(upcoming, now))
        assertEquals(2, TodayGamesPolicy.eventRank(Content(id = 2, title = "Jogo sem guia"), now))
    }
}
