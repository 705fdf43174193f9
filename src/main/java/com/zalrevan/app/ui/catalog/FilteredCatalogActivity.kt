/*
 * Shows a paged, filterable grid of catalog content for a TV screen, built in code, and opens a
 * detail screen for the chosen card. The companion's open turns a hub section or provider into
 * intent extras. onCreate reads those extras and any saved sort and kind, builds the layout, and
 * calls reset, which clears state and calls load. load fetches 36 items per page with the stored
 * cursor, and the scroll listener asks for further pages near the end. A generation counter shared
 * by reset and load discards pages from a superseded filter.
 */
package com.zalrevan.app.ui.catalog

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.HubSectionRoutes
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCardFocus
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class FilteredCatalogActivity : TvActivity() {
    private lateinit var grid: RecyclerView
    private lateinit var adapter: ContentGridAdapter
    private lateinit var status: TextView
    private lateinit var sortButton: TextView
    private val items = mutableListOf<Content>()
    /**
     * Page token from the last response. Null requests the first page.
     */
    private var cursor: String? = null
    /**
     * Blocks overlapping requests. It is set by load and cleared by load's finally or by reset.
     */
    private var loading = false
    /**
     * Becomes false once the server reports no further pages or returns a blank cursor, after
     * which load does nothing.
     */
    private var more = true
    /**
     * Incremented by every reset. Each load captures it as epoch and ignores its own outcome if it
     * has changed.
     */
    private var generation = 0
    private var job: Job? = null
    private var sort = "added"
    private var kind = "all"
    /**
     * Pairs of dialog label and the sort key sent to the gateway.
     */
    private val sorts = listOf("Lançamentos" to "release", "Últimos adicionados" to "added", "Mais populares (TMDB)" to "popular")
    private val kinds = listOf("Todos" to "all", "Filmes" to "movies", "Séries" to "series", "Animação" to "animation", "Documentários" to "documentaries")
    /**
     * Filled only when show_kinds is true, so otherwise reset's selection loop has nothing to
     * update.
     */
    private val kindButtons = mutableListOf<Pair<TextView, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins. With no saved state the sort always starts at "added", and kind falls
        // back to the "kind" extra, then "all".
        sort = savedInstanceState?.getString("sort") ?: "added"
        kind = savedInstanceState?.getString("kind") ?: intent.getStringExtra("kind") ?: "all"
        fun dp(n:Int)=(n*resources.displayMetrics.density).toInt()
        val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setBackgroundColor(Color.rgb(9,6,16));setPadding(dp(16),dp(8),dp(16),0)}
        val top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button("‹ Voltar") { finish() })
            addView(TextView(this@FilteredCatalogActivity).apply { text = intent.getStringExtra("title") ?: "Catálogo"; textSize=20f; setTextColor(Color.WHITE) }, LinearLayout.LayoutParams(0, dp(56), 1f))
        }
        root.addView(top)
        // The dialog preselects the current sort. Picking an entry stores its key, dismisses the
        // dialog and resets. The label starts empty and is filled by reset.
        sortButton = button("") { val current=sorts.indexOfFirst{it.second==sort}; AlertDialog.Builder(this).setTitle("Ordenar por").setSingleChoiceItems(sorts.map{it.first}.toTypedArray(),current){dialog,which->sort=sorts[which].second;dialog.dismiss();reset()}.setNegativeButton("Cancelar",null).show() }.apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_catalog_filter,0,0,0)
            compoundDrawablePadding=dp(10)
        }
        root.addView(sortButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48)).apply{topMargin=dp(12);bottomMargin=dp(12)})
        // Kind chips appear only when show_kinds is set. A tap sets kind and resets, even if that
        // kind is already selected.
        if (intent.getBooleanExtra("show_kinds",false)) root.addView(HorizontalScrollView(this).apply{isHorizontalScrollBarEnabled=false;addView(LinearLayout(this@FilteredCatalogActivity).apply{kinds.forEach{(label,key)->addView(button(label){kind=key;reset()}.also{kindButtons+=it to key}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48)).apply{marginEnd=dp(8)})}})})
        // The status line also acts as a retry control: clicking it calls load when no request is
        // running.
        status=TextView(this).apply{setTextColor(Color.LTGRAY);textSize=14f;setPadding(0,dp(8),0,dp(8));isFocusable=true;setOnClickListener{if(!loading) load()};root.addView(this)}
        grid=RecyclerView(this)
        // Example: 1920 px wide at density 2 gives 1920 − 64 = 1856. Divided by a 280 px minimum
        // card width, that is 6.6, so 6 columns. The result is clamped to 2..8.
        val cols=((resources.displayMetrics.widthPixels-dp(32))/resources.getDimensionPixelSize(R.dimen.grid_card_min_width)).coerceIn(2,8)
        val layoutManager=GridLayoutManager(this,cols)
        grid.layoutManager=layoutManager
        TvCardFocus.configure(grid)
        adapter=ContentGridAdapter(emptyList()){openDetails(it)}
        grid.adapter=adapter
        grid.itemAnimator=null
        // Fires only on downward scrolls, when the last visible item is within three rows of the
        // end. With 6 columns and 72 items, that means position 54 or beyond. load's own guards
        // prevent duplicate requests.
        grid.addOnScrollListener(object:RecyclerView.OnScrollListener(){override fun onScrolled(r:RecyclerView,dx:Int,dy:Int){if(dy<=0)return;val last=layoutManager.findLastVisibleItemPosition();if(last>=adapter.itemCount-(cols*3)) load()}})
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f))
        setContentView(root)
        reset()
    }

    private fun button(label: String, click: () -> Unit) = TextView(this).apply {
        text = label; textSize = 13f; minHeight = dp(48); gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(getColor(R.color.text_primary))
        setBackgroundResource(R.drawable.catalog_filter_control)
        setPadding(dp(16),0,dp(16),0); isFocusable=true; isClickable=true; setOnClickListener { click() }
    }

    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    private fun reset() {
        // The job is cancelled and the generation bumped first, so a finishing request drops its
        // page. loading is cleared here because the stale job's finally no longer matches the
        // epoch and would leave it set.
        job?.cancel(); generation++; loading=false; cursor=null; more=true; items.clear(); adapter.submitList(emptyList())
        // sort must be one of the keys in sorts.
        sortButton.text = sorts.first { it.second == sort }.first
        // The selected chip's spoken description gets ", selecionado" appended.
        kindButtons.forEach { (b,key) -> b.isSelected = key == kind; b.alpha = 1f; b.contentDescription = "${b.text}${if (key == kind) ", selecionado" else ""}" }
        load()
    }
    internal fun load() {
        if (loading || !more) return
        loading = true
        // Captured before suspending and compared afterwards, so a reset during the request makes
        // its result irrelevant.
        val epoch = generation
        status.text = "Carregando…"
        job = lifecycleScope.launch {
            try {
                // A category id of 0 or below is sent as null. A null response is thrown as an
                // exception so it reaches the error branch below.
                val response = ScreenApiGateway.filteredCatalog(
                    type = intent.getStringExtra("type") ?: "all",
                    categoryId = intent.getIntExtra("category_id", 0).takeIf { it > 0 },
                    section = intent.getStringExtra("section"),
                    provider = intent.getStringExtra("provider"),
                    sort = sort,
                    kind = kind,
                    cursor = cursor,
                    limit = 36
                ) ?: throw IllegalStateException("unavailable")

                // A reset happened while the request was suspended, so this page belongs to an old
                // filter.
                if (epoch != generation) return@launch
                items.addAll(response.items)
                // Collapsing runs over the whole accumulated list, so duplicates spanning pages
                // also merge. The result replaces items.
                CatalogDisplayDeduplicator.collapse(items).also {
                    items.clear()
                    items.addAll(it)
                }
                // A copy is submitted so later changes to items do not alter the adapter's list.
                adapter.submitList(items.toList())
                cursor = response.nextCursor
                // Paging continues only while the server says hasMore and also supplies a
                // non-blank cursor.
                more = response.hasMore && !cursor.isNullOrBlank()
                // The "popular" sort gets its own empty text and a caption. Any other non-empty
                // result clears the status.
                status.text = when {
                    items.isEmpty() && sort == "popular" -> "Ainda não há dados de popularidade do TMDB nesta seleção."
                    items.isEmpty() -> "Nenhum conteúdo nesta seleção."
                    sort == "popular" -> "Popularidade no TMDB"
                    else -> ""
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation by reset or onDestroy ends the coroutine instead
                // of showing the error text.
                throw error
            } catch (_: Exception) {
                // Only the current generation reports failure. The message asks for a tap, which
                // the status click handler turns into a retry.
                if (epoch == generation) status.text = "Não foi possível carregar. Toque aqui para tentar novamente."
            } finally {
                // A stale job leaves loading alone, because reset has already cleared it for the
                // newer request.
                if (epoch == generation) loading = false
            }
        }
    }

    /**
     * Only sort and kind survive recreation. Items and cursor do not, so onCreate's reset reloads
     * from the first page.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("sort", sort)
        outState.putString("kind", kind)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        job?.cancel()
        super.onDestroy()
    }

    fun openDetails(c: Content) {
        // A tap is ignored when the gate for "details" cannot be acquired.
        if (!NavigationGate.tryAcquire("details")) return
        val resolved = ContentRepository.resolveKnownContentIdentity(c)
        val detailClickAt = PerformanceTrace.now()
        // A playback URL is resolved locally only when the screen gateway is disabled. Otherwise
        // an empty string is passed on.
        val url = if (!ScreenApiGateway.enabled) ContentRepository.resolvePlaybackUrl(resolved) ?: "" else ""
        val urlResolvedAt = PerformanceTrace.now()
        // The timestamps taken around URL resolution travel with the intent, so the detail screen
        // can measure the navigation.
        SafeActivityLauncher.launch(this, Intent(this, DetailActivity::class.java).apply {
            putExtra("extra_detail_navigation_started_at", detailClickAt)
            putExtra("extra_detail_url_resolved_at", urlResolvedAt)
            putExtra("content_id", resolved.id)
            putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(resolved)))
            putExtra("content_type", resolved.type.name)
            putExtra("content_title", IntentPayloadLimiter.title(resolved.title))
            putExtra("content_description", IntentPayloadLimiter.description(resolved.description))
            putExtra("content_year", resolved.displayYear)
            putExtra("content_rating", IntentPayloadLimiter.rating(resolved.rating))
            putExtra("content_poster", IntentPayloadLimiter.url(resolved.posterUrl))
            putExtra("content_banner", IntentPayloadLimiter.url(resolved.bannerUrl))
            putExtra("content_video_url", IntentPayloadLimiter.url(url))
            putExtra("content_category_name", IntentPayloadLimiter.category(resolved.categoryName))
            putExtra("content_duration", IntentPayloadLimiter.duration(resolved.duration))
            // -1 stands for a missing TMDB id.
            putExtra("content_tmdb_id", resolved.tmdbId ?: -1)
            putExtra("content_added_at", IntentPayloadLimiter.timestamp(resolved.addedAt))
        }, "streaming_provider_detail")
    }

    companion object {
        fun open(
            context: Context,
            title: String,
            type: String = "all",
            categoryId: Int? = null,
            section: String? = null,
            provider: String? = null,
            showKinds: Boolean = false
        ) {
            // Only sections prefixed with "menu:" are looked up as routes. The stripped key is
            // still used as a section fallback below.
            val key = section?.removePrefix("menu:")
            val route = if (section?.startsWith("menu:") == true) key?.let { HubSectionRoutes.routes[it] } else null
            // Rotas de jogos do dia e de TV ao vivo não abrem o catálogo filtrado.
            val routeDestination = route?.destination
            // Matching routes return without starting any screen.
            if (routeDestination is HubSectionRoutes.Destination.TodayGames || route?.contentType == ContentType.LIVE) return
            // Kind chips are forced on for the "dc" and "marvel" keys.
            val kinds = showKinds || key in listOf("dc", "marvel")
            val providerDestination = routeDestination as? HubSectionRoutes.Destination.ProviderSeries
            // A ProviderSeries route's provider overrides the provider argument.
            val resolvedProvider = providerDestination?.providerKey ?: provider
            // A Section route's key wins. Otherwise the raw key is used only when there is no
            // provider, so "menu:x" with no route becomes section "x".
            val resolvedSection = (routeDestination as? HubSectionRoutes.Destination.Section)?.key
                ?: key.takeIf { resolvedProvider == null }
            // Showing kinds forces type "all". Otherwise a movie route maps to "vod" and a series
            // route to "series".
            val contentType = when {
                kinds -> "all"
                route?.contentType == ContentType.MOVIE -> "vod"
                route?.contentType == ContentType.SERIES -> "series"
                else -> type
            }
            context.startActivity(Intent(context, FilteredCatalogActivity::class.java).apply {
                putExtra("title", title); putExtra("type", contentType)
                // A null categoryId is stored as 0, which load turns back into null.
                putExtra("category_id", categoryId ?: 0); putExtra("section", resolvedSection)
                putExtra("provider", resolvedProvider); putExtra("show_kinds", kinds)
            })
        }
    }
}
