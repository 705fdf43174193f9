/*
 * The home screen's jobs in the shell, with the stand-ins' first provider line signed in: the
 * banner, top cards, rails and games rail come from the Screen API stand-in and the periodic
 * refresh (every 180 s) shows a title the stand-in added meanwhile; the banner's heart saves the
 * title and the list reaches the stand-in; a title with saved progress shows under "Continuar
 * assistindo" and resumes at its position.
 */
package com.zalrevan.app.ui.home

import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonPrimitive
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.homeCard
import com.zalrevan.app.settle
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Standins
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    /**
     * Read on each use. The stores built from it in the tests share their saved data with the app
     * under test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // Runs before any shell is built, so every openHome call starts with the provider line
        // already signed in.
        signInProviderLine()
    }

    /**
     * Builds the shell through setup (create, start, resume). It returns the fragment tagged
     * "home" and the HomeViewModel obtained from the fragment's ViewModelProvider. It returns only
     * once the "Lançamentos" rail has loaded.
     */
    private fun openHome(): Pair<HomeFragment, HomeViewModel> {
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cast throws if no fragment carries the "home" tag, so the test fails right here
        // rather than later.
        val home = shell.supportFragmentManager.findFragmentByTag("home") as HomeFragment
        val model = ViewModelProvider(home)[HomeViewModel::class.java]
        settle { model.rail("Lançamentos").isNotEmpty() }
        return home to model
    }

    /**
     * Returns an empty list while sections is null or no section has that name. This lets settle
     * poll it before loading ends without throwing.
     */
    private fun HomeViewModel.rail(name: String) = sections.value.orEmpty().firstOrNull { it.name == name }?.contents.orEmpty()

    @Test
    fun homeShowsTheStandInsCatalogueAndTheRefreshPicksUpAChange() {
        val (home, model) = openHome()
        val root = home.requireView()
        // Waits until the games rail is visible, so the later check for "home-game:" tags does not
        // race its loading.
        settle { root.findViewWithTag<View>("home-games-rail")?.visibility == View.VISIBLE }
        // Accepts any of three titles, because the test does not fix which featured title the
        // banner shows.
        assertTrue(root.findViewById<TextView>(R.id.tvBannerTitle).text in listOf("Rota de Fuga", "Casamento às Avessas", "Distrito Sul"))
        assertTrue(root.findViewWithTag<View>("topdark:documentaries") != null)
        assertEquals(listOf("Casamento às Avessas", "Flores de Inverno", "Rota de Fuga", "Distrito Sul", "A Casa do Fim da Rua"), model.rail("Lançamentos").map { it.title })
        assertTrue(model.sections.value!!.any { section -> section.streamingHubs.any { it.title == "Netflix" } })
        assertTrue(views(root).any { (it.tag as? String)?.startsWith("home-game:") == true })

        Standins.editData { it.getAsJsonArray("sections")[0].asJsonObject.getAsJsonArray("items").add(JsonPrimitive("vod:1008")) }
        try {
            // 181 s is one second past the 180 s refresh period, so at least one periodic refresh
            // has fired.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(181))
            settle { model.rail("Lançamentos").any { it.title == "Fé e Estrada" } }
            assertTrue(model.rail("Lançamentos").any { it.title == "Fé e Estrada" })
        } finally {
            Standins.editData { it.getAsJsonArray("sections")[0].asJsonObject.getAsJsonArray("items").remove(5) }
        }
    }

    @Test
    fun theBannerHeartSavesTheTitleAndTheListReachesTheStandIn() {
        val (home, model) = openHome()
        val root = home.requireView()
        val title = root.findViewById<TextView>(R.id.tvBannerTitle).text
        val item = model.featuredContent.value!!.first { it.title == title }
        val store = MyListStore(app)
        val onStandIn = { "${item.type.name}:${item.id}" in Standins.favorites("ana501", "linha501") }
        // Two clicks toggle the title one way and then back. The test holds from either starting
        // state and leaves the list as it found it.
        repeat(2) {
            val saved = !store.contains(item)
            root.findViewById<View>(R.id.btnBannerFavorite).performClick()
            settle { onStandIn() == saved }
            assertEquals(saved, store.contains(item))
            assertEquals(saved, onStandIn())
            assertEquals(if (saved) "♥" else "♡", root.findViewById<TextView>(R.id.btnBannerFavorite).text)
        }
    }

    @Test
    fun aTitleWithSavedProgressResumesAtItsPosition() {
        val movie = Content(id = 1001, title = "Rota de Fuga", streamKind = "movie")
        // Saves 600 000 ms (10 min) watched of a 6 720 000 ms (112 min) film. This should put id
        // 1001 in the continue rail.
        WatchProgressStore(app).save(movie, "https://iptv.example/movie/ana501/linha501/1001.mp4", movie.title, 600_000L, 6_720_000L)
        val (home, model) = openHome()
        settle { model.rail("Continuar assistindo").isNotEmpty() }
        assertEquals(listOf(1001), model.rail("Continuar assistindo").map { it.id })
        homeCard(home.requireView(), "Continuar assistindo", "Rota de Fuga").performClick()
        // Peeks without consuming, so the next line can still take the started intent.
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val player = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        // The start position must equal the 600 000 ms that was saved above.
        assertEquals(600_000L, player.getLongExtra("extra_start_position", 0L))
        assertEquals(1001, player.getIntExtra("extra_content_id", 0))
    }
}
