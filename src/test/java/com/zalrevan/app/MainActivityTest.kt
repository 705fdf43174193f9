/*
 * The home shell's jobs through the app's own classes, with the provider line of the stand-ins'
 * first account signed in: the shell opens on the home fragment, the drawer's hub opens that hub
 * above it and Back returns to the home, and "Minha lista" shows the saved titles.
 */
package com.zalrevan.app

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.ui.home.HomeFragment
import com.zalrevan.app.ui.hub.ContentHubFragment
import com.zalrevan.app.ui.profile.FavoritesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun signIn() {
        signInProviderLine()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun theShellShowsHomeAndTheDrawerOpensAHubAboveIt() {
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val visible = { shell.supportFragmentManager.fragments.last { it.isVisible } }
        assertTrue(visible() is HomeFragment)
        shell.openHubFromDrawer("movies")
        idle()
        assertEquals("movies", (visible() as ContentHubFragment).hubKey)
        shell.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(visible() is HomeFragment)
    }

    @Test
    fun myListShowsTheSavedTitles() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        MyListStore(app).toggle(Content(id = 1001, title = "Filme Um", streamKind = "movie"))
        val list = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val grid = generateSequence(listOf(list.window.decorView)) { views ->
            views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }
                .takeIf { it.isNotEmpty() }
        }.flatten().filterIsInstance<RecyclerView>().first()
        assertEquals(1, grid.adapter!!.itemCount)
    }
}
