/*
 * "Minha lista": the titles saved in MyListStore, in the order the store returns them, in a grid
 * built in code (a title, the grid, and a line for an empty list). A card opens DetailActivity with
 * the same extras the catalogue screens pass. The list is read again on every resume, so a title
 * removed on the details screen is gone when the user comes back.
 */
package com.zalrevan.app.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvGridSizing

class FavoritesActivity : TvActivity() {
    /**
     * The adapter starts with an empty list and is filled only in onResume, and each tapped card
     * goes to openDetails.
     */
    private val adapter = ContentGridAdapter(emptyList()) { openDetails(it) }
    /**
     * It is set in onCreate and read in onResume, which runs after onCreate, so it is always
     * assigned before use.
     */
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        // This 24 dp padding is used on all four sides of the root layout; at density 2 it is 48
        // px.
        val padding = (24 * density).toInt()
        val title = TextView(this).apply { text = "Minha lista"; textSize = 24f }
        empty = TextView(this).apply { text = "Sua lista está vazia. Adicione títulos pelo botão Minha lista."; visibility = View.GONE }
        // The width given is the screen width minus both side paddings, with a 12 dp gap and a 150
        // dp card; at 1920 px and density 2 that is 1824, 24 and 300 px.
        val columns = TvGridSizing.columns(resources.displayMetrics.widthPixels - 2 * padding, (12 * density).toInt(), (150 * density).toInt())
        val grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@FavoritesActivity, columns)
            adapter = this@FavoritesActivity.adapter
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(empty)
            // A height of 0 with weight 1 lets the grid fill whatever space the title and the
            // empty-list line leave.
            addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    override fun onResume() {
        super.onResume()
        val saved = MyListStore(this).getAll()
        // The grid and the empty-list line both use this one snapshot, so the line shows only when
        // the grid has nothing.
        adapter.submitList(saved)
        empty.visibility = if (saved.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openDetails(content: Content) {
        // If the gate refuses, the click is dropped and nothing is launched.
        if (!NavigationGate.tryAcquire(NavigationGate.DETAILS)) return
        // Every extra below comes from the resolved content, not from the card's own object.
        val resolved = ContentRepository.resolveKnownContentIdentity(content)
        SafeActivityLauncher.launch(this, Intent(this, DetailActivity::class.java).apply {
            putExtra(DetailActivity.EXTRA_NAVIGATION_STARTED_AT, PerformanceTrace.now())
            putExtra("content_id", resolved.id)
            // The version list goes as a JSON string built by a new Gson instance.
            putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(resolved)))
            putExtra("content_type", resolved.type.name)
            putExtra("content_title", IntentPayloadLimiter.title(resolved.title))
            putExtra("content_description", IntentPayloadLimiter.description(resolved.description))
            putExtra("content_year", resolved.displayYear)
            putExtra("content_rating", IntentPayloadLimiter.rating(resolved.rating))
            putExtra("content_poster", IntentPayloadLimiter.url(resolved.posterUrl))
            putExtra("content_banner", IntentPayloadLimiter.url(resolved.bannerUrl))
            putExtra("content_video_url", IntentPayloadLimiter.url(resolved.videoUrl))
            putExtra("content_category_name", IntentPayloadLimiter.category(resolved.categoryName))
            putExtra("content_duration", IntentPayloadLimiter.duration(resolved.duration))
            // A missing TMDB id is sent as -1, so this extra is always an Int.
            putExtra("content_tmdb_id", resolved.tmdbId ?: -1)
            putExtra("content_added_at", IntentPayloadLimiter.timestamp(resolved.addedAt))
        }, "favorites_detail")
    }
}
