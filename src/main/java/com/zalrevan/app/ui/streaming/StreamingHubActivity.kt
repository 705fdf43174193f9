/*
 * Shows one streaming provider as a TV screen: a vertical list of preview rows (top rated, movies,
 * series) and a grid mode that shows every loaded movie or series and loads more as the user
 * scrolls. onCreate reads the provider key from the intent and calls loadProviderHub. That method
 * fetches the provider page, shows a first frame of top rated and movies, then fetches the first
 * series page and rebuilds the rows. The rows and the grid share movieItems and seriesItems, which
 * cursor-based paging appends to under the gridLoading flag. gridMode decides whether back returns
 * to the rows or closes the screen.
 */
package com.zalrevan.app.ui.streaming

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.adapter.CategoryAdapter
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenPageResponse
import com.zalrevan.app.data.ScreenProviderResponse
import com.zalrevan.app.databinding.ActivityStreamingHubBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.ui.catalog.FilteredCatalogActivity
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCardFocus
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds all state for a single provider, set once from the intent; nothing here switches to
 * another provider.
 */
class StreamingHubActivity : TvActivity() {

    private lateinit var binding: ActivityStreamingHubBinding
    private lateinit var sectionsAdapter: CategoryAdapter
    private lateinit var gridAdapter: ContentGridAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Tracks only the initial hub load, so it can be cancelled before a restart and in onDestroy;
     * grid paging coroutines are not stored here.
     */
    private var loadJob: Job? = null

    private var providerKey: String = ""
    private var providerTitle: String = ""
    private var providerResponse: ScreenProviderResponse? = null
    private val movieItems = ArrayList<Content>()
    private val seriesItems = ArrayList<Content>()

    /**
     * Movie paging state: a cursor is kept only while moviesHasMore is true, and loadMoreMovies
     * needs both to go ahead.
     */
    private var moviesHasMore = false
    private var seriesHasMore = false
    private var movieCursor: String? = null
    private var seriesCursor: String? = null
    /**
     * Comes from the provider response; while it is null, loadMoreSeries returns at once.
     */
    private var seriesCategoryId: Int? = null
    /**
     * One flag shared by both grid modes, so at most one page request runs at a time; it is set
     * before launch and cleared in finally.
     */
    private var gridLoading = false
    /**
     * Null means the preview rows are showing; otherwise it names the list the grid is showing and
     * paging.
     */
    private var gridMode: GridMode? = null

    private enum class GridMode { MOVIES, SERIES }

    companion object {
        const val EXTRA_PROVIDER_KEY = "provider_key"
        const val EXTRA_PROVIDER_TITLE = "provider_title"
        /**
         * PREVIEW_ITEMS caps each row; the limits are the page sizes sent to the gateway for the
         * first provider page, later pages and the first series page.
         */
        private const val PREVIEW_ITEMS = 10
        private const val PROVIDER_INITIAL_LIMIT = 60
        private const val PAGE_LIMIT = 60
        private const val SERIES_INITIAL_LIMIT = 36
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStreamingHubBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Trimmed and lowercased with Locale.ROOT so the key does not depend on the device locale;
        // a missing extra becomes an empty string.
        providerKey = intent.getStringExtra(EXTRA_PROVIDER_KEY)?.trim()?.lowercase(Locale.ROOT).orEmpty()
        // A blank title falls back to the key with dashes turned into spaces and only the first
        // letter raised, so "my-tv" becomes "My tv".
        providerTitle = intent.getStringExtra(EXTRA_PROVIDER_TITLE)?.trim().orEmpty()
            .ifBlank { providerKey.replace('-', ' ').replaceFirstChar { char -> char.uppercase() } }

        // Without a key nothing can be fetched, so the screen closes before any listener or
        // adapter is set up.
        if (providerKey.isBlank()) {
            finish()
            return
        }

        binding.tvProviderTitle.text = providerTitle
        binding.btnBack.setOnClickListener { handleBack() }
        binding.btnProviderFilter.setOnClickListener {
            FilteredCatalogActivity.open(
                context = this,
                title = providerTitle,
                provider = providerKey,
                showKinds = true
            )
        }
        // Adapters and the layout manager must exist before loadProviderHub, which writes sections
        // into them.
        setupSections()
        setupGrid()
        setupBackNavigation()
        loadProviderHub()
    }

    override fun onDestroy() {
        loadJob?.cancel()
        super.onDestroy()
    }

    private fun setupSections() {
        // Only the load-more callback does anything: it maps the row's virtualKey back to a grid
        // mode through the same key builders used in buildProviderSections, so a key change must
        // be made in both places.
        sectionsAdapter = CategoryAdapter(
            onContentClick = { content, _ -> openDetails(content) },
            onRemoveContent = { _, _ -> },
            onSectionSeeAll = { section ->
                when (section.virtualKey) {
                    moviesSectionKey() -> openGrid(GridMode.MOVIES)
                    seriesSectionKey() -> openGrid(GridMode.SERIES)
                }
            },
            onStreamingHubClick = { },
            onSectionVisible = { }
        )
        TvCardFocus.configure(binding.rvSections)
        // Prefetch is off, children are recycled on detach and the view cache holds one item,
        // which keeps few row views alive at once.
        binding.rvSections.layoutManager = LinearLayoutManager(this).apply {
            initialPrefetchItemCount = 0
            recycleChildrenOnDetach = true
        }
        binding.rvSections.adapter = sectionsAdapter
        binding.rvSections.itemAnimator = null
        binding.rvSections.setItemViewCacheSize(1)
    }

    private fun setupGrid() {
        // Starts empty; openGrid supplies the list.
        gridAdapter = ContentGridAdapter(emptyList()) { content -> openDetails(content) }
        // The span count is computed once from the screen width when the screen is created.
        gridLayoutManager = GridLayoutManager(this, calculateGridSpanCount())
        TvCardFocus.configure(binding.rvGrid)
        binding.rvGrid.layoutManager = gridLayoutManager
        binding.rvGrid.adapter = gridAdapter
        binding.rvGrid.itemAnimator = null
        binding.rvGrid.setHasFixedSize(true)
        binding.rvGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Loading is considered only for downward scrolls, with no request in flight and a
                // grid that is not empty.
                if (dy <= 0 || gridLoading || gridAdapter.itemCount == 0) return
                val lastVisible = gridLayoutManager.findLastVisibleItemPosition()
                // Loads when the last visible item is within three rows of the end, at least 6
                // items; with 5 columns and 60 items that is 15, so loading starts once index 45
                // is visible.
                val preNext = (gridLayoutManager.spanCount * 3).coerceAtLeast(6)
                if (lastVisible >= gridAdapter.itemCount - preNext) {
                    loadMoreGrid()
                }
            }
        })
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The system back key goes through the same handler as the on-screen back button.
            override fun handleOnBackPressed() { handleBack() }
        })
    }

    private fun handleBack() {
        if (gridMode != null) {
            showHubSections()
        } else {
            finish()
        }
    }

    private fun loadProviderHub() {
        // Cancels any earlier load so two loads never write the shared lists at once.
        loadJob?.cancel()
        showLoading("Carregando $providerTitle...")
        val startedAt = PerformanceTrace.now()
        loadJob = lifecycleScope.launch {
            try {
                val provider = ScreenApiGateway.provider(
                    providerKey = providerKey,
                    cursor = null,
                    limit = PROVIDER_INITIAL_LIMIT
                )?.takeIf { it.version == 8 }

                if (provider == null) {
                    showError("Não foi possível carregar $providerTitle.")
                    return@launch
                }

                providerResponse = provider
                // A blank server title keeps the title taken from the intent.
                providerTitle = provider.title.ifBlank { providerTitle }
                seriesCategoryId = provider.seriesCategoryId
                binding.tvProviderTitle.text = providerTitle

                movieItems.clear()
                // The provider page can hold mixed types; only movies are kept here.
                movieItems += provider.items.filter { it.type == ContentType.MOVIE }
                val providerContainsSeries = provider.items.any { it.type == ContentType.SERIES }
                // Movie paging needs an indexed catalog, more pages on the server and no series on
                // this page; for example, a page with hasMore true that holds one series sets
                // moviesHasMore false and drops the cursor.
                moviesHasMore = provider.moviesIndexed && provider.hasMore && !providerContainsSeries
                movieCursor = if (moviesHasMore) provider.nextCursor else null

                // Primeiro frame: Top mais bem avaliados + Filmes.
                buildProviderSections(provider).takeIf { it.isNotEmpty() }?.let { seed ->
                    sectionsAdapter.updateSections(seed)
                    // Rows appear before the series request starts; if the seed is empty, the
                    // loading message stays until the second pass below.
                    showHubSections()
                    PerformanceTrace.mark("streaming_hub_first_frame", startedAt)
                }

                // Séries são buscadas só depois do primeiro frame.
                val seriesPage = provider.seriesCategoryId?.takeIf { it > 0 }?.let { categoryId ->
                    ScreenApiGateway.catalogByCursor(
                        type = "series",
                        categoryId = categoryId,
                        cursor = null,
                        limit = SERIES_INITIAL_LIMIT
                    )
                }
                // replace = true clears seriesItems first, so with no category or a failed request
                // the series row is left out and series paging is off.
                applySeriesPage(seriesPage, replace = true)

                // Rebuilt now that seriesItems is filled; it is empty only when there is no top
                // rated, no movies and no series.
                val sections = buildProviderSections(provider)
                if (sections.isEmpty()) {
                    showError("Nenhum conteúdo disponível em $providerTitle.")
                    return@launch
                }
                sectionsAdapter.updateSections(sections)
                if (gridMode == null) showHubSections()
                PerformanceTrace.mark("streaming_hub_ready", startedAt)
                PerformanceTrace.event(
                    "streaming_hub_data",
                    "provider=$providerKey,top=${provider.topRated?.items?.size ?: 0}," +
                        "movies=${movieItems.size},series=${seriesItems.size}"
                )
            } catch (error: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of showing the error text.
                throw error
            } catch (error: Exception) {
                // Any other failure is logged and replaces whatever rows were shown with the error
                // message.
                PerformanceTrace.error("streaming_hub_failed", error)
                showError("Não foi possível carregar $providerTitle.")
            }
        }
    }

    /**
     * Builds up to three rows in a fixed order; it reads movieItems and seriesItems, so call it
     * only after those lists are filled.
     */
    private fun buildProviderSections(provider: ScreenProviderResponse): List<HomeSection> = buildList {
        provider.topRated?.items?.takeIf { it.isNotEmpty() }?.let { topItems ->
            add(
                HomeSection(
                    name = provider.topRated.title.ifBlank { "Os 10 mais bem avaliados" },
                    contents = topItems.take(PREVIEW_ITEMS),
                    virtualKey = topRatedSectionKey(),
                    showAll = false
                )
            )
        }

        // The movies row depends on moviesIndexed as well as items; it always offers "more", so it
        // can open the grid even when no further page exists.
        if (provider.moviesIndexed && movieItems.isNotEmpty()) {
            add(
                HomeSection(
                    name = "Filmes",
                    contents = movieItems.take(PREVIEW_ITEMS),
                    virtualKey = moviesSectionKey(),
                    showAll = true
                )
            )
        }

        if (seriesItems.isNotEmpty()) {
            add(
                HomeSection(
                    name = "Séries",
                    contents = seriesItems.take(PREVIEW_ITEMS),
                    virtualKey = seriesSectionKey(),
                    showAll = true
                )
            )
        }
    }

    /**
     * Switches to the grid: the title gets a suffix, and the adapter gets a copy of the shared
     * list so later appends do not change the list it is showing.
     */
    private fun openGrid(mode: GridMode) {
        gridMode = mode
        binding.rvSections.visibility = android.view.View.GONE
        binding.rvGrid.visibility = android.view.View.VISIBLE
        binding.tvStatus.visibility = android.view.View.GONE
        binding.tvProviderTitle.text = when (mode) {
            GridMode.MOVIES -> "$providerTitle · Filmes"
            GridMode.SERIES -> "$providerTitle · Séries"
        }
        val source = when (mode) {
            GridMode.MOVIES -> movieItems
            GridMode.SERIES -> seriesItems
        }
        // Focus moves to the first card only after the list is committed, and the grid is scrolled
        // back to the top for each opening.
        gridAdapter.submitList(source.toList()) { TvCardFocus.focusFirst(binding.rvGrid) }
        gridLayoutManager.scrollToPositionWithOffset(0, 0)
    }

    private fun showHubSections() {
        // Clearing gridMode here is what makes the next back press close the screen; the progress
        // bar is hidden too, since this also ends the initial load.
        gridMode = null
        binding.tvProviderTitle.text = providerTitle
        binding.progressBar.visibility = android.view.View.GONE
        binding.tvStatus.visibility = android.view.View.GONE
        binding.rvGrid.visibility = android.view.View.GONE
        binding.rvSections.visibility = android.view.View.VISIBLE
    }

    private fun loadMoreGrid() {
        // Does nothing while the rows are showing.
        val mode = gridMode ?: return
        when (mode) {
            GridMode.MOVIES -> loadMoreMovies()
            GridMode.SERIES -> loadMoreSeries()
        }
    }

    private fun loadMoreMovies() {
        // Needs a non-blank cursor, more pages and no request in flight; otherwise it returns
        // without touching any state.
        val cursor = movieCursor?.takeIf { it.isNotBlank() } ?: return
        if (!moviesHasMore || gridLoading) return
        gridLoading = true
        lifecycleScope.launch {
            try {
                val page = ScreenApiGateway.provider(
                    providerKey = providerKey,
                    cursor = cursor,
                    limit = PAGE_LIMIT
                )
                // A null page ends movie paging for the rest of this screen's life.
                if (page == null) {
                    moviesHasMore = false
                    return@launch
                }
                val newMovies = page.items.filter { it.type == ContentType.MOVIE }
                appendDistinct(movieItems, newMovies)
                val providerContainsSeries = page.items.any { it.type == ContentType.SERIES }
                // Later pages do not check moviesIndexed again; a page that contains series still
                // stops paging.
                moviesHasMore = page.hasMore && !providerContainsSeries
                movieCursor = if (moviesHasMore) page.nextCursor else null
                // The grid is refreshed only if it still shows movies; otherwise the list grows
                // quietly and the next openGrid shows it.
                if (gridMode == GridMode.MOVIES) gridAdapter.submitList(movieItems.toList())
            } finally {
                // Runs on success, early return and cancellation alike, so a failed page never
                // leaves paging blocked.
                gridLoading = false
            }
        }
    }

    private fun loadMoreSeries() {
        val categoryId = seriesCategoryId ?: return
        val cursor = seriesCursor?.takeIf { it.isNotBlank() } ?: return
        if (!seriesHasMore || gridLoading) return
        gridLoading = true
        lifecycleScope.launch {
            try {
                val page = ScreenApiGateway.catalogByCursor(
                    type = "series",
                    categoryId = categoryId,
                    cursor = cursor,
                    limit = PAGE_LIMIT
                )
                // replace = false appends to the current series and updates the cursor from the
                // page.
                applySeriesPage(page, replace = false)
                if (gridMode == GridMode.SERIES) gridAdapter.submitList(seriesItems.toList())
            } finally {
                gridLoading = false
            }
        }
    }

    private fun applySeriesPage(page: ScreenPageResponse?, replace: Boolean) {
        // The list is cleared before the null check, so a replacing call with a failed page leaves
        // no series.
        if (replace) seriesItems.clear()
        if (page == null) {
            seriesHasMore = false
            seriesCursor = null
            return
        }
        val newSeries = page.items.filter { it.type == ContentType.SERIES }
        appendDistinct(seriesItems, newSeries)
        // More pages need both the server flag and a non-blank cursor; a blank cursor ends paging.
        seriesHasMore = page.hasMore && !page.nextCursor.isNullOrBlank()
        seriesCursor = page.nextCursor?.takeIf { it.isNotBlank() }
    }

    /**
     * Skips items already in the target by a "type:id" key, so movie 42 and series 42 both stay;
     * duplicates inside incoming are dropped too, and the key set is rebuilt from the whole target
     * on each call.
     */
    private fun appendDistinct(target: MutableList<Content>, incoming: List<Content>) {
        if (incoming.isEmpty()) return
        val seen = target.asSequence().map { "${it.type}:${it.id}" }.toHashSet()
        incoming.forEach { item ->
            if (seen.add("${item.type}:${item.id}")) target += item
        }
    }

    private fun openDetails(content: Content) {
        // Returns early when the gate refuses, so a refused attempt starts nothing.
        if (!NavigationGate.tryAcquire("details")) return
        val resolvedContent = ContentRepository.resolveKnownContentIdentity(content)
        val detailStartedAt = PerformanceTrace.now()
        // A playback URL is resolved here only when the gateway is disabled; otherwise an empty
        // string is sent on.
        val videoUrl = if (!ScreenApiGateway.enabled) {
            ContentRepository.resolvePlaybackUrl(resolvedContent).orEmpty()
        } else {
            ""
        }
        // The two timestamps before and after URL resolution travel as extras so the detail screen
        // can measure that step.
        val urlResolvedAt = PerformanceTrace.now()
        val intent = Intent(this, DetailActivity::class.java).apply {
            putExtra("extra_detail_navigation_started_at", detailStartedAt)
            putExtra("extra_detail_url_resolved_at", urlResolvedAt)
            putExtra("content_id", resolvedContent.id)
            // Movie versions travel as one JSON string built by Gson.
            putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(resolvedContent)))
            putExtra("content_type", resolvedContent.type.name)
            // Each text and URL field goes through IntentPayloadLimiter before it is put in the
            // intent.
            putExtra("content_title", IntentPayloadLimiter.title(resolvedContent.title))
            putExtra("content_description", IntentPayloadLimiter.description(resolvedContent.description))
            putExtra("content_year", resolvedContent.displayYear)
            putExtra("content_rating", IntentPayloadLimiter.rating(resolvedContent.rating))
            putExtra("content_poster", IntentPayloadLimiter.url(resolvedContent.posterUrl))
            putExtra("content_banner", IntentPayloadLimiter.url(resolvedContent.bannerUrl))
            putExtra("content_video_url", IntentPayloadLimiter.url(videoUrl))
            putExtra("content_category_name", IntentPayloadLimiter.category(resolvedContent.categoryName))
            putExtra("content_duration", IntentPayloadLimiter.duration(resolvedContent.duration))
            // A null tmdbId is sent as -1.
            putExtra("content_tmdb_id", resolvedContent.tmdbId ?: -1)
            putExtra("content_added_at", IntentPayloadLimiter.timestamp(resolvedContent.addedAt))
        }
        SafeActivityLauncher.launch(this, intent, "streaming_provider_detail")
    }

    /**
     * Hides both lists and shows the message with a spinner until showHubSections or showError
     * replaces it.
     */
    private fun showLoading(message: String) {
        binding.rvSections.visibility = android.view.View.GONE
        binding.rvGrid.visibility = android.view.View.GONE
        binding.tvStatus.text = message
        binding.tvStatus.visibility = android.view.View.VISIBLE
        binding.progressBar.visibility = android.view.View.VISIBLE
    }

    /**
     * Hides the spinner and both lists, leaving only the message.
     */
    private fun showError(message: String) {
        binding.progressBar.visibility = android.view.View.GONE
        binding.rvSections.visibility = android.view.View.GONE
        binding.rvGrid.visibility = android.view.View.GONE
        binding.tvStatus.text = message
        binding.tvStatus.visibility = android.view.View.VISIBLE
    }

    /**
     * Screen width minus both side paddings, divided by the minimum card width and clamped to
     * 2..6; for example 1824 available pixels over 200 gives 9, clamped to 6.
     */
    private fun calculateGridSpanCount(): Int {
        val padding = resources.getDimensionPixelSize(R.dimen.content_padding) * 2
        val available = (resources.displayMetrics.widthPixels - padding).coerceAtLeast(1)
        val minWidth = resources.getDimensionPixelSize(R.dimen.grid_card_min_width).coerceAtLeast(1)
        return (available / minWidth).coerceIn(2, 6)
    }

    /**
     * Keys include providerKey and must match the cases checked in the onLoadMore callback.
     */
    private fun topRatedSectionKey(): String = "provider-top-rated:$providerKey"
    private fun moviesSectionKey(): String = "provider-movies:$providerKey"
    private fun seriesSectionKey(): String = "provider-series:$providerKey"
}
