/*
 * Drives a home screen: it picks content for a featured banner, loads anime and dorama rows in the
 * background, and opens categories with the fastest available first page. Shared flags
 * (`selectedTab`, `drawerCategoryPending`, `_isHomeSections`, `panelCanonicalMode`) decide whether
 * banner and curated work may run at all. `startCategory` cancels earlier category work and resets
 * paging state. It then uses an in-memory browse page if one exists, else a preview, else a full
 * load or a preview job. Results reach the UI through the LiveData fields, and the jobs run in
 * `viewModelScope`.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalrevan.app.data.BrowseCursor
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.ContentDeduplicator
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ContentRepository()
    /**
     * When true, `scheduleMissingCurated` returns without loading anything.
     */
    private val recoveryMode: Boolean

    private var selectedTab = 0
    private var categories = listOf<Category>()
    private var activeCategoryRequest: CategoryRequest? = null
    private var fullCategoryContent = listOf<Content>()
    private var fullCategoryLoaded = false
    private var fullCategoryLoading = false
    private var visibleCategoryCount = 0
    private var browseCursor: BrowseCursor? = null
    private var drawerCategoryPending = false
    private var panelCanonicalMode = false
    private var categoryPreviewJob: Job? = null

    fun prepareForPlayback() {
        pauseBackgroundWork(forPlayback = true)
    }

    fun prepareForDetail() {
        pauseBackgroundWork(forPlayback = false)
        // Unlike playback, opening a detail screen also cancels the repository's catalog loads.
        ContentRepository.cancelCatalogLoads()
    }

    private fun updateFeatured(contents: List<Content>) {
        // Runs only on tab 0 while home sections are shown and no drawer category is pending. Any
        // other screen state leaves the banner untouched.
        if (selectedTab != 0 || drawerCategoryPending || _isHomeSections.value == false) return
        // For example, 300 items are cut to 240, deduplicated, and filtered to on-demand editorial
        // items. The first 8 of those form `curated`, and up to 5 of them that have art become the
        // banner.
        val curated = ContentDeduplicator.deduplicate(homeVisibleContents(contents).take(240))
            .filter { isEditorialOnDemand(it) }
            .take(8)
        val featured = curated.filter(::isEligibleForFeaturedBanner).take(5)
        // Publishes only a non-empty list that differs from the current one. An empty result keeps
        // the previous banner, and an equal list emits nothing.
        if (featured.isNotEmpty() && _featuredContent.value != featured) {
            _featuredContent.value = featured
        }
        // A null job and a finished job both allow a new fill. A running one is never duplicated.
        if (featured.size < 5 && featuredJob?.isActive != true) {
            featuredJob = viewModelScope.launch {
                fillFeaturedBanner(featured, curated)
            }
        }
    }

    /**
     * Conteúdos sem arte dedicada (banner ou pôster) ficam de fora.
     */
    private fun isEligibleForFeaturedBanner(content: Content): Boolean {
        val hasDedicatedArt = !content.bannerUrl.isNullOrBlank() || !content.posterUrl.isNullOrBlank()
        return hasDedicatedArt && isEditorialOnDemand(content)
    }

    // Exclui canais ao vivo e categorias/títulos que parecem conteúdo ao vivo ou do YouTube.
    private fun isEditorialOnDemand(content: Content): Boolean {
        // Live items are rejected by enum name, by stream kind ("live" or "streams"), or by a
        // blocked term in the category.
        if (content.type.name == "LIVE") return false
        if (content.streamKind.equals("live", ignoreCase = true) ||
            content.streamKind.equals("streams", ignoreCase = true)
        ) {
            return false
        }
        // A null category name becomes empty and matches no blocked term. "Canais Ao Vivo"
        // lowercases to contain "ao vivo" and is rejected.
        val categoryLabel = (content.categoryName ?: "").lowercase()
        val title = content.title.lowercase()
        if (BLOCKED_EDITORIAL_TERMS.any { categoryLabel.contains(it) }) return false
        return !title.contains("youtube")
    }

    private val _featuredContent = MutableLiveData<List<Content>>()
    private val _isLoading = MutableLiveData<Boolean>()
    /**
     * Starts false, so `updateFeatured` does nothing until this is set true.
     */
    private val _isHomeSections = MutableLiveData(false)
    private val _categoryContent = MutableLiveData<List<Content>>()
    private val _categoryError = MutableLiveData<String?>()

    /**
     * Anime and dorama lists are filled in place by `scheduleMissingCurated`. The movie and series
     * lists serve as the 24-item preview fallback in `startCategory`.
     */
    private var moviesCache = mutableListOf<Content>()
    private var seriesCache = listOf<Content>()
    private var animesCache = mutableListOf<Content>()
    private var doramasCache = mutableListOf<Content>()
    private var featuredJob: Job? = null
    private var missingCuratedJob: Job? = null

    private fun scheduleMissingCurated() {
        // Only one curated job runs at a time. It runs only on the home tab and only while at
        // least one of the anime or dorama lists is empty.
        if (panelCanonicalMode || recoveryMode || drawerCategoryPending || selectedTab != 0) return
        if (missingCuratedJob?.isActive == true) return
        if (animesCache.isNotEmpty() && doramasCache.isNotEmpty()) return
        missingCuratedJob = viewModelScope.launch {
            // Anime is loaded before dorama in the same coroutine. Each list is appended only if
            // it is still empty and the load returned items.
            if (animesCache.isEmpty()) {
                val curated = loadCuratedContent(listOf("anime", "anims"), forceNetwork = recoveryMode)
                if (curated.isNotEmpty()) animesCache.addAll(curated)
            }
            if (doramasCache.isEmpty()) {
                val curated = loadCuratedContent(listOf("dorama", "drama", "dramas", "dramaq", "novela"), forceNetwork = recoveryMode)
                if (curated.isNotEmpty()) doramasCache.addAll(curated)
            }
        }
    }

    private suspend fun loadCuratedContent(
        keywords: List<String>,
        forceNetwork: Boolean = false
    ): List<Content> {
        if (categories.isEmpty()) {
            // Categories are fetched lazily on first use. A failure yields an empty list, which
            // makes this call return nothing.
            categories = fallbackOnFailure("curated_categories", emptyList()) { fetchCategoriesForCuratedLoad() }
        }
        // At most 3 matching categories are tried, in `curatedComparator` order.
        val curatedCategories = categories
            .asSequence()
            .filter { category -> matchesKeywords(category, keywords) }
            .sortedWith(curatedComparator())
            .take(3)
            .toList()
        if (curatedCategories.isEmpty()) return emptyList()
        val results = ArrayList<Content>(10)
        for (category in curatedCategories) {
            val items = try {
                // "vod" and "movie" categories load 10 movies and "series" loads 10 series. Any
                // other type contributes nothing.
                when (category.type?.lowercase()) {
                    "vod", "movie" -> if (forceNetwork) repository.refreshHomeMovies(10, category.id) else repository.getHomeMovies(10, category.id)
                    "series" -> if (forceNetwork) repository.refreshHomeSeries(10, category.id) else repository.getHomeSeries(10, category.id)
                    else -> emptyList()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("curated_category_failed", error)
                emptyList()
            }
            results.addAll(items)
            // Stops once 10 distinct items are collected. For example, a first category with 10
            // items of which 3 are duplicates leaves 7, so the second category is also fetched.
            if (sanitizeContents(results, deduplicate = true).size >= 10) break
        }
        return sanitizeContents(results, deduplicate = true)
    }

    private fun startCategory(
        request: CategoryRequest,
        initialPreview: List<Content>? = null
    ) {
        // Earlier category work must be cancelled before the new request becomes active, or its
        // results could land in the new category's state.
        cancelCategoryWork()
        activeCategoryRequest = request
        _categoryError.value = null
        _isHomeSections.value = false
        // The memory page is never used for "today_games" or for requests that have a server
        // section key or virtual targets.
        val memoryPage = request.takeIf { it.virtualKey != "today_games" }
            ?.takeIf { it.serverSectionKey.isNullOrBlank() && it.virtualTargets.isNullOrEmpty() }
            ?.let { item ->
                repository.peekBrowsePage(
                    topLevelType = item.topLevelType,
                    categoryType = item.categoryType,
                    categoryId = item.categoryId,
                    categoryLabel = item.categoryName,
                    curatedKeywords = item.curatedKeywords,
                    limit = 48
                )
            }

        if (memoryPage != null) {
            fullCategoryContent = sanitizeContents(memoryPage.items, deduplicate = true)
            browseCursor = memoryPage.cursor
            visibleCategoryCount = fullCategoryContent.size
            // If the page reports no more items, the category counts as fully loaded and no full
            // load is started.
            fullCategoryLoaded = memoryPage.hasMore.not()
            val initial = fullCategoryContent
            _categoryContent.value = initial
            _isLoading.value = false
            updateFeatured(initial.take(240))
            scheduleLiveEpgEnrichment(request, initial)
            PerformanceTrace.event("category_memory_page", "items=${initial.size}")
            if (!fullCategoryLoaded) {
                startFullCategoryLoad(request)
            }
            return
        }

        // Clears state left by the previous category so its items are not shown while the new one
        // loads.
        _categoryContent.value = emptyList()
        fullCategoryContent = emptyList()
        browseCursor = null
        visibleCategoryCount = 0
        fullCategoryLoaded = false
        fullCategoryLoading = false
        _isLoading.value = true

        val preview = initialPreview ?: run {
            val categoryId = request.categoryId
            val cachedPreview = categoryId?.let {
                repository.peekCategoryPreview(
                    request.categoryType,
                    it,
                    limit = 24
                )
            }
            // An empty cached preview falls back to the first 24 cached movies for "vod" or series
            // for "series". Other types get no preview.
            cachedPreview?.takeIf { it.isNotEmpty() } ?: when (request.topLevelType) {
                "vod" -> moviesCache.take(24)
                "series" -> seriesCache.take(24)
                else -> emptyList()
            }
        }

        // The preview is shown at once with loading cleared, and the full load still runs to
        // replace it.
        if (preview.isNotEmpty()) {
            val initialPreview = preview.take(24)
            _categoryContent.value = initialPreview
            fullCategoryContent = initialPreview
            visibleCategoryCount = initialPreview.size
            _isLoading.value = false
            PerformanceTrace.event("category_ram_preview", "items=${initialPreview.size}")
            startFullCategoryLoad(request)
            return
        }

        // Com gateway ativo, a carga completa começa direto, sem buscar preview.
        if (ScreenApiGateway.enabled) {
            startFullCategoryLoad(request)
            return
        }

        // Reached only with an empty preview, so the job starts from nothing.
        categoryPreviewJob = viewModelScope.launch {
            loadCategoryPreview(preview, request)
        }
    }

    companion object {
        /**
         * Matched as substrings of the lowercased category name in `isEditorialOnDemand`.
         */
        private val BLOCKED_EDITORIAL_TERMS = listOf(
            "ao vivo", "live", "youtube", "canal", "24h", "24 horas", "programas tv"
        )
    }
}
