package com.zalrevan.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.BrowseCursor
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Holds the home screen's in-memory catalog caches and the state of one open category screen at a
 * time; each category opener cancels home work, builds a CategoryRequest and hands it to
 * startCategory, after which paging, full loads and live EPG enrichment key off
 * activeCategoryRequest.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    val repository = ContentRepository()

    private val _isLoading = MutableLiveData<Boolean>()
    private val _isHomeSections = MutableLiveData<Boolean>()
    private val _categoryContent = MutableLiveData<List<Content>>()
    private val _categoryError = MutableLiveData<String?>()

    // Cache em memória
    private var categories: List<Category> = emptyList()
    private var moviesCache: List<Content> = emptyList()
    private var seriesCache: List<Content> = emptyList()
    private var todayGamesCache: List<Content> = emptyList()
    private var animesCache: List<Content> = emptyList()
    private var doramasCache: List<Content> = emptyList()
    /**
     * Server home sections keyed by section key, e.g. "today_games"; a LinkedHashMap keeps the
     * order in which sections were inserted.
     */
    private val serverHomeSectionMeta = LinkedHashMap<String, ScreenHomeV8Section>()
    /**
     * While true, persistHomeSnapshot does nothing, so restored cache data is not written back as
     * a fresh snapshot.
     */
    private var restoringCachedHome: Boolean = false

    private var loadDataJob: Job? = null
    private var categoryPreviewJob: Job? = null
    private var categoryFullJob: Job? = null
    private var liveEpgJob: Job? = null
    private var persistJob: Job? = null
    private var subcategoryChannel: Channel<SubcategoryLoadRequest>? = null
    private var subcategoryWorkerJob: Job? = null
    private var subcategoryPersistJob: Job? = null
    private var activeCategoryRequest: CategoryRequest? = null
    /**
     * fullCategoryContent is everything loaded for the active category, and visibleCategoryCount
     * is how much of it is published; both are reset by cancelCategoryWork.
     */
    private var fullCategoryContent: List<Content> = emptyList()
    private var visibleCategoryCount: Int = 0
    private var fullCategoryLoaded: Boolean = false
    private var fullCategoryLoading: Boolean = false
    private var browseCursor: BrowseCursor? = null

    /**
     * Subcategory keys currently being loaded; cleared together with the subcategory channel so
     * the same keys can be requested again.
     */
    private val loadingSubcategoryKeys = HashSet<String>()

    private var drawerCategoryPending: Boolean = false

    /**
     * Picks one source by fixed precedence: today_games, then server section, then virtual
     * targets, then curated keywords, then id plus type, then the top-level type, and finally the
     * local caches; the first match wins.
     */
    private suspend fun loadCategoryPreview(request: CategoryRequest): List<Content> {
        if (request.virtualKey == "today_games") {
            return repository.getTodayGames(40)
        }
        if (!request.serverSectionKey.isNullOrBlank()) {
            return repository.browseServerSectionPage(request.serverSectionKey, null, 24).items
        }
        if (!request.virtualTargets.isNullOrEmpty()) {
            return loadVirtualHomePreview(request.virtualTargets)
        }
        if (request.curatedKeywords != null) {
            return loadCuratedContent(request.curatedKeywords)
        }
        if (request.categoryId != null && !request.categoryType.isNullOrBlank()) {
            return repository.getCategoryPreview(request.categoryType, request.categoryId, request.categoryName, 24)
        }
        if (request.topLevelType == "live") {
            return repository.getHomeLive(24)
        }
        if (request.topLevelType == "vod") {
            return repository.getHomeMovies(24)
        }
        if (request.topLevelType == "series") {
            return repository.getHomeSeries(24)
        }
        // Sem fonte dedicada: filtra os caches de filmes e séries pela categoria pedida.
        return (moviesCache + seriesCache)
            .filter {
                val name = it.categoryName
                it.categoryId == request.categoryId ||
                    (name != null && name.equals(request.categoryName, ignoreCase = true))
            }
            .take(24)
    }

    private fun startFullCategoryLoad(request: CategoryRequest) {
        // The identity check (!==) means only the exact request object that is still active can
        // start a full load, so calls for a replaced request are ignored.
        if (activeCategoryRequest !== request || fullCategoryLoaded || fullCategoryLoading) return
        if (categoryFullJob?.isActive == true) return
        fullCategoryLoading = true
        _categoryError.value = null
        // The spinner is shown only when nothing is on screen yet; otherwise the current items
        // stay visible during the full load.
        _isLoading.value = _categoryContent.value.isNullOrEmpty()
        categoryFullJob = viewModelScope.launch { loadFullCategory(request) }
    }

    /**
     * Rethrows CancellationException so coroutine cancellation still propagates; any other
     * exception is logged under label and replaced by fallback.
     */
    private suspend fun <T> fallbackOnFailure(label: String, fallback: T, block: suspend () -> T): T =
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            PerformanceTrace.error(label, error)
            fallback
        }

    private fun scheduleLiveEpgEnrichment(
        request: CategoryRequest,
        visibleContents: List<Content>,
    ) {
        if (!isLiveRequest(request)) return

        // With the screen API gateway enabled, no client-side EPG lookup is scheduled.
        if (ScreenApiGateway.enabled) return

        // Takes at most LIVE_EPG_VISIBLE_BATCH (4) visible live channels that have stream and
        // channel keys, no current or next program, and no earlier "no program" result; with 10
        // such items only the first 4 are enriched.
        val topVisibleMissingEpg = visibleContents
            .asSequence()
            .filter { it.isLikelyLive && !it.streamId.isNullOrBlank() && !it.channelKey.isNullOrBlank() }
            .filter { it.currentProgram.isNullOrBlank() && it.nextProgram.isNullOrBlank() && it.epgPreviewHasNoProgram != true }
            .take(LIVE_EPG_VISIBLE_BATCH)
            .toList()
        if (topVisibleMissingEpg.isEmpty()) return

        // Only one enrichment runs at a time; the check inside the launch drops the work if the
        // category changed before the coroutine started.
        liveEpgJob?.cancel()
        liveEpgJob = viewModelScope.launch {
            if (!isActiveCategory(request)) return@launch
            enrichLiveEpg(topVisibleMissingEpg)
        }
    }

    private fun isLiveRequest(request: CategoryRequest): Boolean {
        // topLevelType wins over categoryType; " Live " normalizes to "live" and matches, while a
        // null type gives false.
        val type = request.topLevelType ?: request.categoryType
        return type?.trim()?.lowercase() in setOf("live", "stream", "streams")
    }

    fun retryCategoryLoad() {
        val request = activeCategoryRequest ?: return
        // fullCategoryLoaded is cleared so the startFullCategoryLoad guards let a new attempt
        // through.
        if (fullCategoryLoading) return
        fullCategoryLoaded = false
        startFullCategoryLoad(request)
    }

    fun loadMoreCategoryContent() {
        // Runs only when the home-sections flag is explicitly false (a null value also returns)
        // and no category error is showing.
        if (_isHomeSections.value != false || _categoryError.value != null) return
        val request = activeCategoryRequest ?: return
        // Once everything loaded is already visible, paging instead starts the full load if it has
        // neither finished nor started.
        if (visibleCategoryCount >= fullCategoryContent.size) {
            if (!fullCategoryLoaded && !fullCategoryLoading) startFullCategoryLoad(request)
            return
        }
        // Example: 48 visible of 70 loaded gives min(96, 70) = 70, so the last page is partial and
        // never exceeds the list.
        visibleCategoryCount = minOf(
            visibleCategoryCount + CATEGORY_SCREEN_PAGE_SIZE,
            fullCategoryContent.size,
        )
        val visible = fullCategoryContent.take(visibleCategoryCount)
        _categoryContent.value = visible
        scheduleLiveEpgEnrichment(request, visible)
        if (!fullCategoryLoaded && !fullCategoryLoading) startFullCategoryLoad(request)
    }

    fun loadTodayGamesCategory(categoryName: String) {
        drawerCategoryPending = true
        // Home subcategory work, virtual rail work and the home data job are stopped before the
        // category screen starts.
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        loadDataJob?.cancel()
        loadDataJob = null
        val cached = serverHomeSectionMeta["today_games"]?.items ?: emptyList()
        val cleanCached = sanitizeScreenContents(cached)
        // Uses the server's today_games items that pass screen sanitizing; if none remain, uses
        // todayGamesCache minus event shows, capped at 40 either way.
        val initial = cleanCached.ifEmpty { homeVisibleContents(todayGamesCache) }.take(40)
        startCategory(
            CategoryRequest(
                categoryName = categoryName.ifBlank { "Jogos de Hoje" },
                virtualKey = "today_games",
            ),
            initialPreview = initial,
        )
        PerformanceTrace.event("today_games_category_open", "preview=${initial.size}")
    }

    fun loadServerSection(sectionKey: String, categoryName: String) {
        // The key is trimmed and lowercased, so " Top " and "top" open the same section; a blank
        // key returns before any work is cancelled.
        val normalized = sectionKey.trim().lowercase()
        if (normalized.isBlank()) return
        drawerCategoryPending = true
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        loadDataJob?.cancel()
        loadDataJob = null
        startCategory(
            CategoryRequest(
                categoryName = categoryName,
                virtualKey = normalized,
                serverSectionKey = normalized,
            ),
        )
    }

    fun loadDrawerCategory(categoryId: Int, categoryName: String, categoryType: String?) {
        drawerCategoryPending = true
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        loadDataJob?.cancel()
        loadDataJob = null
        val request = CategoryRequest(
            categoryId = categoryId,
            categoryName = categoryName,
            categoryType = categoryType,
        )
        startCategory(request)
    }

    /**
     * Resets every piece of category state; clearing activeCategoryRequest makes the identity
     * check in startFullCategoryLoad reject any older request.
     */
    private fun cancelCategoryWork() {
        categoryPreviewJob?.cancel()
        categoryFullJob?.cancel()
        liveEpgJob?.cancel()
        categoryPreviewJob = null
        categoryFullJob = null
        liveEpgJob = null
        activeCategoryRequest = null
        fullCategoryContent = emptyList()
        browseCursor = null
        visibleCategoryCount = 0
        fullCategoryLoaded = false
        fullCategoryLoading = false
    }

    private fun cancelHomeSubcategoryWork() {
        // The channel is closed and dropped before the worker is cancelled, so no new requests
        // reach the old worker.
        subcategoryChannel?.close()
        subcategoryChannel = null
        subcategoryWorkerJob?.cancel()
        subcategoryPersistJob?.cancel()
        subcategoryWorkerJob = null
        subcategoryPersistJob = null
        loadingSubcategoryKeys.clear()
    }

    private fun persistHomeSnapshot() {
        // Skips when restoring, or when both movies and series are empty (&& binds tighter than
        // ||); it also skips when no username is set, because the username scopes the cache keys.
        if (restoringCachedHome || moviesCache.isEmpty() && seriesCache.isEmpty()) return
        val key = ApiClient.getUsername() ?: return

        // Snapshots are taken on the calling thread before switching to IO, so the background
        // write sees fixed lists even if the cache fields are reassigned.
        val moviesSnap = moviesCache.take(10)
        val seriesSnap = seriesCache.take(10)
        val animesSnap = animesCache.take(10)
        val doramasSnap = doramasCache.take(10)
        val categoriesSnap = categories

        // A newer snapshot cancels a pending write, so only the latest launched save runs to
        // completion.
        persistJob?.cancel()
        persistJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The stored label is "Atualizado" followed by the hour and minute in 24-hour
                // HH:mm form.
                val sdf = java.text.SimpleDateFormat("HH:mm", java.util.Locale("pt", "BR"))
                val ts = "Atualizado ${sdf.format(java.util.Date())}"
                homePrefs().edit()
                    .putString(cacheKey(key, "movies"), Gson().toJson(moviesSnap))
                    .putString(cacheKey(key, "series"), Gson().toJson(seriesSnap))
                    .putString(cacheKey(key, "animes"), Gson().toJson(animesSnap))
                    .putString(cacheKey(key, "doramas"), Gson().toJson(doramasSnap))
                    .putString(cacheKey(key, "categories"), Gson().toJson(categoriesSnap))
                    .putString(cacheKey(key, "ts"), ts)
                    .apply()
            }.onFailure {
                PerformanceTrace.error("home_snapshot_save_failed", it)
            }
        }
    }

    /**
     * Removes event shows whose title or category name is an event label.
     */
    private fun homeVisibleContents(contents: List<Content>): List<Content> =
        contents.filterNot(::isHomeEventShow)

    private fun isHomeEventShow(content: Content): Boolean {
        return isHomeEventLabel(content.title) || isHomeEventLabel(content.categoryName)
    }

    private fun isHomeEventLabel(label: String?): Boolean {
        val normalized = CategoryMenuPolicy.normalizeDisplayName(label.orEmpty())
        // Matching is case-sensitive against the normalized text; "the town" must stand as whole
        // words, so "the town live" matches but "the townhouse" does not.
        return normalized.contains("lollapalooza") ||
            Regex("(?:^|\\s)the\\s+town(?:\\s|$)").containsMatchIn(normalized)
    }

    /**
     * Keeps only items the screen API marks visible, then collapses duplicates for display.
     */
    private fun sanitizeScreenContents(contents: List<Content>): List<Content> =
        CatalogDisplayDeduplicator.collapse(
            contents.filter { ContentRepository.isScreenApiVisible(it) },
        )

    /**
     * Drops known stale identities, then items not visible in the catalog, then collapses
     * duplicates for display.
     */
    private fun sanitizeContents(contents: List<Content>, deduplicate: Boolean): List<Content> =
        CatalogDisplayDeduplicator.collapse(
            contents
                .filterNot { ContentRepository.isKnownStaleIdentity(it) }
                .filter { ContentRepository.isCatalogVisible(it) },
        )

    companion object {
        // Number of items each loadMoreCategoryContent call adds to the visible category list.
        private const val CATEGORY_SCREEN_PAGE_SIZE = 48
        // Maximum number of visible live channels sent to one EPG enrichment job.
        private const val LIVE_EPG_VISIBLE_BATCH = 4
    }

}
