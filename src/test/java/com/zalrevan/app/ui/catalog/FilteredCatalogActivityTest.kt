/*
 * The filtered catalogue against the Screen API stand-in: opened with kind chips it lists the whole
 * catalogue, and the "Séries" chip asks the stand-in again and shows only series.
 */
package com.zalrevan.app.ui.catalog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.settle
import com.zalrevan.app.views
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
        stubs.Standins.start()
        ApiClient.username = "ana501"
        ApiClient.password = "linha501"
        val app = RuntimeEnvironment.getApplication()
        FilteredCatalogActivity.open(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), "Catálogo", showKinds = true)
        val intent: Intent = shadowOf(app).nextStartedActivity
        val screen = Robolectric.buildActivity(FilteredCatalogActivity::class.java, intent).setup().get()
        val grid = views(screen.window.decorView).filterIsInstance<RecyclerView>().first()
        val shown = { (grid.adapter as ContentGridAdapter).currentList }
        settle { shown().isNotEmpty() }
        assertTrue(shown().any { it.type == ContentType.MOVIE } && shown().any { it.type == ContentType.SERIES })

        views(screen.window.decorView).filterIsInstance<TextView>().first { it.text == "Séries" }.performClick()
        settle { shown().isNotEmpty() && shown().all { it.type == ContentType.SERIES } }
        assertTrue(shown().isNotEmpty() && shown().all { it.type == ContentType.SERIES })
    }
}
