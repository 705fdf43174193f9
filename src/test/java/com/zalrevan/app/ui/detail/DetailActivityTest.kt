/*
 * A title's details against the stand-ins, entered from a card of the home's "Lançamentos" rail
 * with the first provider line signed in: a movie shows its synopsis and the stand-in's similar
 * films, and "Minha lista" saves it to the list, synced to the stand-in, and removes it again; a series lists the
 * episodes of season 1 and the season chooser switches to season 2; a live channel shows the
 * programme now and next. "Sinal Perdido" of the "Terror" rail comes in two catalogue versions
 * (1006 and 1009 "[LEG]"): with 10 min saved in 1009, its play button opens the player on 1009's
 * stream at 10 min, behind PlaybackEntitlement with Ana's trial account.
 */
package com.zalrevan.app.ui.detail

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentAdapter
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.homeCard
import com.zalrevan.app.settle
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.Standins

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        signInProviderLine()
    }

    /** Opens the shell and the card at this position of the home's "Lançamentos"; returns the details screen it started. */
    private fun detailsFromHome(title: String, position: Int): DetailActivity {
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        homeCard(shell.findViewById(R.id.fragmentContainer), "Lançamentos", title, position).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component?.className)
        return open(intent)
    }

    private val screens = mutableListOf<ActivityController<DetailActivity>>()

    private fun open(intent: Intent) = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().also { screens += it }.get()

    /** Closing the screens releases the player they warmed (PlaybackEngine keeps it for the JVM). */
    @After
    fun close() = screens.forEach { it.pause().stop().destroy() }

    private fun text(screen: DetailActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun aMovieShowsSimilarFilmsAndMyListSavesIt() {
        val screen = detailsFromHome("Rota de Fuga", 2)
        val similar = screen.findViewById<RecyclerView>(R.id.rvSimilar).adapter as ContentAdapter
        // The stand-in ranks films sharing a genre and the category first: Tempestade de Aço.
        settle { similar.currentList.firstOrNull()?.title == "Tempestade de Aço" }
        assertEquals("Tempestade de Aço", similar.currentList.firstOrNull()?.title)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.similarSection).visibility)
        assertTrue(text(screen, R.id.tvSynopsis).startsWith("Um motorista de aplicativo"))

        screen.findViewById<View>(R.id.btnMyList).performClick()
        val saved = MyListStore(app).getAll().first()
        assertEquals(text(screen, R.id.tvDetailTitle), saved.title)
        val onStandIn = { "MOVIE:${saved.id}" in Standins.favorites("ana501", "linha501") }
        settle { onStandIn() }
        assertTrue(onStandIn())
        screen.findViewById<View>(R.id.btnMyList).performClick()
        settle { !onStandIn() }
        assertTrue(MyListStore(app).getAll().isEmpty() && !onStandIn())
    }

    @Test
    fun aSeriesListsItsEpisodesBySeason() {
        val screen = detailsFromHome("Distrito Sul", 3)
        val episodes = { screen.findViewById<RecyclerView>(R.id.rvEpisodes).adapter?.itemCount ?: 0 }
        settle { episodes() == 3 }
        assertEquals(3, episodes())
        assertEquals("Temporada 1", text(screen, R.id.btnSeasonSelector))

        screen.findViewById<View>(R.id.btnSeasonSelector).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, episodes())
        assertEquals("Temporada 2", text(screen, R.id.btnSeasonSelector))
    }

    @Test
    fun playResumesAMovieInItsChosenVersion() {
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        // What the player saves after "LEG" was picked in its versions menu: the card, the chosen version, its stream.
        val leg = "https://iptv.example/movie/ana501/linha501/1009.mp4"
        val card = Content(id = 1006, title = "Sinal Perdido", streamKind = "movie", year = 2021, tmdbId = 910006, selectedVersionId = 1009)
        WatchProgressStore(app).save(card, leg, card.title, 600_000L, 5_700_000L)
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        homeCard(shell.findViewById(R.id.fragmentContainer), "Terror", "Sinal Perdido", 1).performClick()
        val screen = open(shadowOf(app).nextStartedActivity)
        screen.findViewById<View>(R.id.btnPlayDetail).performClick()
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val player = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(leg, player.getStringExtra("extra_video_url"))
        assertEquals(600_000L, player.getLongExtra("extra_start_position", 0L))
        assertEquals(1009, player.getIntExtra("movie_selected", 0))
    }

    @Test
    fun aLiveChannelShowsWhatIsOnNowAndNext() {
        // No screen of the app opens details for a live channel (live cards play at once), so the
        // intent carries the extras the catalogue screens write.
        val intent = Intent(app, DetailActivity::class.java).putExtra("content_id", 3003).putExtra("content_type", "LIVE")
            .putExtra("content_title", "Canal Notícias 24h")
        val screen = open(intent)
        settle { text(screen, R.id.tvEpgNow).isNotBlank() }
        val guide = listOf("Jornal da Madrugada", "Primeira Hora", "Jornal do Almoço", "Jornal da Noite")
        val now = guide.indexOf(text(screen, R.id.tvEpgNow))
        assertTrue(now >= 0)
        assertEquals(guide[(now + 1) % guide.size], text(screen, R.id.tvEpgNext))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btnMyList).visibility)
    }
}
