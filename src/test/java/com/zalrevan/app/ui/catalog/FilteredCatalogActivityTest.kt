/*
 * The filtered catalogue against the Screen API stand-in: opened with kind chips it lists the whole
 * catalogue, and the "Séries" chip asks the stand-in again and shows only series. Opened from the
 * "Filmes" hub's filter button it lists films only, newest first, and the sort chooser's "Mais
 * populares (TMDB)" asks again and lists them by TMDB votes.
 */
package com.zalrevan.app.ui.catalog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilteredCatalogActivityTest {
    @Test
    fun theSeriesChipAsksAgainAndKeepsOnlySeries() {
        signInProviderLine()
        val app = RuntimeEnvironment.getApplication()
        // open only starts an activity, so a bare host Activity is enough; the started intent is
        // taken back on the next line.
        FilteredCatalogActivity.open(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), "Catálogo", showKinds = true)
        val intent: Intent = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(FilteredCatalogActivity::class.java, intent).setup().get()
        val grid = views(screen.window.decorView).filterIsInstance<RecyclerView>().first()
        // A lambda rather than a value, because the adapter's current list is replaced each time
        // an answer arrives.
        val shown = { (grid.adapter as ContentGridAdapter).currentList }
        settle { shown().isNotEmpty() }
        assertTrue(shown().any { it.type == ContentType.MOVIE } && shown().any { it.type == ContentType.SERIES })

        views(screen.window.decorView).filterIsInstance<TextView>().first { it.text == "Séries" }.performClick()
        // isNotEmpty is needed because all on an empty list is true, so a list cleared between
        // requests would pass too early.
        settle { shown().isNotEmpty() && shown().all { it.type == ContentType.SERIES } }
        assertTrue(shown().isNotEmpty() && shown().all { it.type == ContentType.SERIES })
    }

    @Test
    fun theFilmsHubFilterSortsByPopularityOnRequest() {
        signInProviderLine()
        val shell = Robolectric.buildActivity(com.zalrevan.app.MainActivity::class.java).setup().get()
        shell.openHubFromDrawer("movies")
        // Idling the looper runs the posted hub work, so btnHubFilter exists before it is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        shell.findViewById<View>(com.zalrevan.app.R.id.btnHubFilter).performClick()
        val screen = Robolectric.buildActivity(FilteredCatalogActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup().get()
        val grid = views(screen.window.decorView).filterIsInstance<RecyclerView>().first()
        val shown = { (grid.adapter as ContentGridAdapter).currentList.map { it.title } }
        settle { shown().isNotEmpty() }
        assertEquals(listOf("Casamento às Avessas", "Rota de Fuga", "A Casa do Fim da Rua"), shown().take(3))
        assertTrue((grid.adapter as ContentGridAdapter).currentList.all { it.type == ContentType.MOVIE })

        // The sort chip is found by its current label, and clicking it opens a chooser dialog.
        views(screen.window.decorView).filterIsInstance<TextView>().first { it.text == "Últimos adicionados" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 2, 2L)
        // The wait is on the first title changing, since the old list is already non-empty.
        settle { shown().firstOrNull() == "Rota de Fuga" }
        assertEquals(listOf("Rota de Fuga", "Tempestade de Aço", "A Casa do Fim da Rua"), shown().take(3))
        // After the choice, the chip shows the new sort's label.
        assertTrue(views(screen.window.decorView).any { it is TextView && it.text == "Popularidade no TMDB" })
    }
}
