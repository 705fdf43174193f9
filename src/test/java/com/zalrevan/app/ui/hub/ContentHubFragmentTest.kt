/*
 * A content hub opened from the home's top card, and its section, against the Screen API stand-in
 * with the first provider line signed in: the "Documentários" card opens its hub, the hub's
 * "Filmes documentários" card opens the section's grid, and the grid loads the next page as it is
 * scrolled until it holds the stand-in's whole section (62 films here: its 2 and 60 added for the
 * test, more than one page of 48), and no more. The drawer's "Documentários" category (the
 * stand-in's category 4, which holds them too) pages its grid the same way. The live hub's
 * "Canais Fechados" card shows the stand-in's live channels.
 */
package com.zalrevan.app.ui.hub

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonPrimitive
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.home.HomeFragment
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Standins
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContentHubFragmentTest {
    private val added = (1..60).map { 5000 + it }

    /** Adds (or removes) 60 copies of "Rios Voadores" to the stand-in's films and its "documentaries" section. */
    private fun documentaries(add: Boolean) = Standins.editData { data ->
        val movies = data.getAsJsonArray("movies")
        val section = data.getAsJsonArray("sections").map { it.asJsonObject }.first { it.get("key").asString == "documentaries" }.getAsJsonArray("items")
        if (add) {
            val source = movies.map { it.asJsonObject }.first { it.get("id").asInt == 1007 }
            added.forEach { id ->
                movies.add(source.deepCopy().apply { addProperty("id", id); addProperty("name", "Documentário $id"); addProperty("tmdb_id", 950_000 + id) })
                section.add(JsonPrimitive("vod:$id"))
            }
        } else {
            movies.removeAll { it.asJsonObject.get("id").asInt in added }
            section.removeAll { it.asString.removePrefix("vod:").toInt() in added }
        }
    }

    @Test
    fun aHomeCardOpensItsHubAndTheSectionGridPagesToTheEnd() {
        signInProviderLine()
        documentaries(add = true)
        try {
            val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val visible = { shell.supportFragmentManager.fragments.last { it.isVisible } }
            val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
            shell.findViewById<View>(R.id.fragmentContainer).findViewWithTag<View>("topdark:documentaries").performClick()
            idle()
            val hub = visible() as ContentHubFragment
            assertEquals("documentaries", hub.hubKey)
            val action = views(hub.requireView()).first { it is TextView && it.text == "Filmes documentários" }
            generateSequence(action) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
            idle()

            val grid = (visible() as HomeFragment).requireView().findViewById<RecyclerView>(R.id.rvCategoryGrid)
            val count = { grid.adapter!!.itemCount }
            settle { count() > 0 }
            assertEquals(48, count())
            settle { grid.scrollBy(0, 100_000); count() == 62 }
            assertEquals(62, count())
            grid.scrollBy(0, 100_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(62, count())
        } finally {
            documentaries(add = false)
        }
    }

    @Test
    fun aLiveHubCardShowsItsChannels() {
        signInProviderLine()
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val visible = { shell.supportFragmentManager.fragments.last { it.isVisible } }
        shell.openHubFromDrawer("live")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val action = views((visible() as ContentHubFragment).requireView()).first { it is TextView && it.text == "Canais Fechados" }
        generateSequence(action) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val grid = (visible() as HomeFragment).requireView().findViewById<RecyclerView>(R.id.rvCategoryGrid).adapter as ContentGridAdapter
        settle { grid.currentList.isNotEmpty() }
        assertEquals(listOf("Zalrevan Esportes 1", "Zalrevan Esportes 2", "Canal Notícias 24h", "Variedades TV", "Kids Mundo"), grid.currentList.map { it.title })
    }

    @Test
    fun aDrawerCategoryGridPagesToTheEnd() {
        signInProviderLine()
        documentaries(add = true)
        try {
            val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val drawer = shell.findViewById<RecyclerView>(R.id.drawerRecyclerView)
            // The hubs come first, then the category groups: the films group opens to its categories.
            val category = { text: String ->
                drawer.scrollToPosition(drawer.adapter!!.itemCount - 1)
                shadowOf(Looper.getMainLooper()).idle()
                views(drawer).filter { it is TextView && it.text == text }.map { v -> generateSequence(v) { it.parent as? View }.first { it.parent is RecyclerView } }
                    .lastOrNull { drawer.getChildAdapterPosition(it) >= HubCatalog.drawerItems.size }
            }
            settle { category("Filmes") != null }
            category("Filmes")!!.performClick()
            settle { category("Documentários") != null }
            category("Documentários")!!.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val grid = (shell.supportFragmentManager.fragments.last { it.isVisible } as HomeFragment).requireView().findViewById<RecyclerView>(R.id.rvCategoryGrid)
            val count = { grid.adapter!!.itemCount }
            settle { count() > 0 }
            settle { grid.scrollBy(0, 100_000); count() == 62 }
            assertEquals(62, count())
        } finally {
            documentaries(add = false)
        }
    }
}
