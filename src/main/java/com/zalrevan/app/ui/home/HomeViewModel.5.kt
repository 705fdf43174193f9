/*
 * Holds the home screen's state: per-rail content caches, the category list, per-subcategory
 * bookkeeping and the LiveData the screen observes. Tab selection and resume decide whether to
 * hydrate through initHome, republish what is cached, or start background syncs. When
 * ScreenApiGateway is enabled, server-driven sections are used and the local category and core
 * syncs return at once. Every coroutine re-checks that the home tab is selected and no drawer
 * category is pending after each suspension, so results for a screen the user has left are
 * dropped. Each category snapshot prunes all subcategory maps and sets down to the keys that are
 * still visible.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Written only through publishSectionsIfChanged, which skips equal lists so observers are not
     * notified again with the same content.
     */
    private val _sections = MutableLiveData<List<HomeSection>>()

    internal val _isLoading = MutableLiveData<Boolean>()

    internal val _isHomeSections = MutableLiveData<Boolean>()

    /**
     * When true, startCategorySync and startCoreCatalogSync return without doing anything.
     */
    internal var panelCanonicalMode: Boolean = false

    /**
     * Each sync job is checked with isActive before launching, so at most one of each kind runs at
     * a time.
     */
    private var coreSyncJob: Job? = null

    private var categorySyncJob: Job? = null

    private var periodicSyncJob: Job? = null

    internal var loadDataJob: Job? = null

    /**
     * While true, home publishing, periodic sync, core sync and recovery are all skipped;
     * selectTab always resets it to false.
     */
    internal var drawerCategoryPending: Boolean = false

    /**
     * 0 is the home tab; selectTab maps 1 to 5 to live, movies, series, animes and doramas.
     */
    internal var selectedTab: Int = 0

    internal var categories: List<Category> = emptyList()
    internal var moviesCache: List<Content> = emptyList()
    internal var seriesCache: List<Content> = emptyList()
    private var launchesCache: List<Content> = emptyList()
    private var top10Cache: List<Content> = emptyList()
    internal var todayGamesCache: List<Content> = emptyList()
    internal var animesCache: List<Content> = emptyList()
    internal var doramasCache: List<Content> = emptyList()

    /**
     * Keyed by ContentRepository.typeKeyForCategory; the five sets and maps below share this key
     * space and are always pruned together with it.
     */
    internal val subcategoryContents = LinkedHashMap<String, List<Content>>()
    private val loadedSubcategoryKeys = HashSet<String>()
    private val failedSubcategoryKeys = HashSet<String>()
    internal val loadingSubcategoryKeys = HashSet<String>()
    private val subcategoryRetryAtMs = HashMap<String, Long>()
    private val subcategoryValidatedAtMs = HashMap<String, Long>()

    /**
     * Keeps only active categories with a positive id and drops repeats of the same type and id,
     * keeping the first. For example, (vod,3), (series,3), (vod,3) leaves two entries, because the
     * type differs. An empty result returns before anything is touched, so an empty fetch never
     * clears categories or caches.
     */
    private fun applyPanelCategorySnapshot(liveCategories: List<Category>) {
        val panelCategories = liveCategories
            .filter { it.id > 0 && it.isActive }
            .distinctBy { it.type to it.id }
        if (panelCategories.isEmpty()) return

        // The repository is seeded with the list before adult filtering; only the local categories
        // field is filtered.
        ContentRepository.seedAuthoritativeCategories(panelCategories)
        categories = filterAdultCategories(panelCategories)

        // Itens em cache que nao batem com nenhuma categoria live = obsoletos/errados
        val visibleKeys = homeVisibleCategoryKeys(categories)
        // retainAll returns true only when something was removed, and only removals from the
        // content map trigger a persist.
        val cacheRemoved = subcategoryContents.keys.retainAll(visibleKeys)
        loadedSubcategoryKeys.retainAll(visibleKeys)
        failedSubcategoryKeys.retainAll(visibleKeys)
        loadingSubcategoryKeys.retainAll(visibleKeys)
        subcategoryRetryAtMs.keys.retainAll(visibleKeys)
        subcategoryValidatedAtMs.keys.retainAll(visibleKeys)
        if (cacheRemoved) scheduleSubcategoryPersist()
    }

    /**
     * Unlike the panel snapshot, this does no id or active filtering and does not seed the
     * repository, and it republishes home when home is visible.
     */
    internal fun applyServerCategorySnapshot(liveCategories: List<Category>) {
        val filtered = filterAdultCategories(liveCategories)
        if (filtered.isEmpty()) return
        categories = filtered

        val visibleKeys = homeVisibleCategoryKeys(categories)
        val cacheRemoved = subcategoryContents.keys.retainAll(visibleKeys)
        loadedSubcategoryKeys.retainAll(visibleKeys)
        failedSubcategoryKeys.retainAll(visibleKeys)
        loadingSubcategoryKeys.retainAll(visibleKeys)
        subcategoryRetryAtMs.keys.retainAll(visibleKeys)
        subcategoryValidatedAtMs.keys.retainAll(visibleKeys)

        if (selectedTab == 0 && !drawerCategoryPending) {
            publishHomeNow(persist = true)
        }
        if (cacheRemoved) scheduleSubcategoryPersist()
    }

    /**
     * Inactive, non-positive-id or blank-named categories, and those without a type key, produce
     * no key, so their cached rails are pruned.
     */
    private fun homeVisibleCategoryKeys(source: List<Category>): Set<String> =
        source.asSequence()
            .filter { it.isActive && it.id > 0 && it.name.isNotBlank() }
            .mapNotNull { ContentRepository.typeKeyForCategory(it) }
            .toSet()

    /**
     * Called on resume; schedulePeriodicSync runs first and applies its own guards.
     */
    fun resumeCoreIfNeeded() {
        schedulePeriodicSync()

        // On the server path, home is hydrated only when there are no server sections and no load
        // is running; otherwise the server sections are republished. Both cases return before any
        // local sync.
        if (ScreenApiGateway.enabled) {
            val needsActiveHomeHydration = selectedTab == 0 &&
                !drawerCategoryPending &&
                loadDataJob?.isActive != true &&
                serverHomeSections.isEmpty()
            if (needsActiveHomeHydration) {
                loadDataJob = null
                initHome()
            } else if (serverDrivenMode) {
                publishServerDrivenSections()
            }
            return
        }

        if (loadDataJob?.isActive != true) scheduleMissingCurated()
        // reconcileKnownContentIdentities is the first operand, so it always runs and its changes
        // stay in the caches even when home is not shown.
        if (reconcileKnownContentIdentities() && selectedTab == 0 && !drawerCategoryPending) {
            publishHomeNow(persist = true)
        }
        // Hydration is needed if any one of movies, series or categories is still empty.
        val needsActiveHomeHydration = selectedTab == 0 &&
            !drawerCategoryPending &&
            loadDataJob?.isActive != true &&
            (moviesCache.isEmpty() || seriesCache.isEmpty() || categories.isEmpty())
        if (needsActiveHomeHydration) {
            loadDataJob = null
            initHome()
            return
        }
        // With complete caches, both syncs are started; each one applies its own guards and may
        // still return without work.
        if (selectedTab == 0 &&
            !drawerCategoryPending &&
            loadDataJob?.isActive != true
        ) {
            startCategorySync()
            startCoreCatalogSync()
        }
    }

    /**
     * Only category sync repeats, every 60 seconds with the first run after one full delay. The
     * loop stops itself when home is left, and selectTab also cancels it for other tabs.
     */
    internal fun schedulePeriodicSync() {
        if (selectedTab != 0 || drawerCategoryPending || periodicSyncJob?.isActive == true) return
        periodicSyncJob = viewModelScope.launch {
            while (true) {
                delay(60_000L)
                if (selectedTab != 0 || drawerCategoryPending) break
                startCategorySync()
            }
        }
    }

    /**
     * Returns whether any cache changed, and assigns all caches only in that case. Deduplication
     * runs after mapping, so two ids that map to the same current identity collapse into one. For
     * example, (vod,10),(vod,11) with 10 mapped to 11 gives (vod,11). Today's games are filtered
     * and deduplicated but not mapped.
     */
    private fun reconcileKnownContentIdentities(): Boolean {
        // Drops stale identities, maps the rest to their current identity and removes duplicates.
        fun reconcile(list: List<Content>): List<Content> =
            list.asSequence()
                .filterNot { ContentRepository.isKnownStaleIdentity(it) }
                .map { ContentRepository.reconcileIdentity(it) }
                .distinctBy { it.type to it.id }
                .toList()

        val nextMovies = reconcile(moviesCache)
        val nextSeries = reconcile(seriesCache)
        val nextLaunches = reconcile(launchesCache)
        val nextTop10 = reconcile(top10Cache)
        val nextTodayGames = todayGamesCache.filterNot(ContentRepository::isKnownStaleIdentity).distinctBy { it.type to it.id }
        val nextAnimes = reconcile(animesCache)
        val nextDoramas = reconcile(doramasCache)
        val changed = nextMovies != moviesCache ||
            nextSeries != seriesCache ||
            nextLaunches != launchesCache ||
            nextTop10 != top10Cache ||
            nextTodayGames != todayGamesCache ||
            nextAnimes != animesCache ||
            nextDoramas != doramasCache
        if (!changed) return false
        moviesCache = nextMovies
        seriesCache = nextSeries
        launchesCache = nextLaunches
        top10Cache = nextTop10
        todayGamesCache = nextTodayGames
        animesCache = nextAnimes
        doramasCache = nextDoramas
        return true
    }

    /**
     * Returns the first non-empty result, or an empty list. Without forceNetwork, the cached
     * request is tried first, and the network is called only when the cache returns nothing. The
     * label gets a suffix such as "_attempt_1".
     */
    internal suspend fun loadCorePreviewWithRetry(
        label: String,
        forceNetwork: Boolean,
        cachedRequest: suspend () -> List<Content>,
        networkRequest: suspend () -> List<Content>
    ): List<Content> {
        val maxAttempts = 1
        repeat(maxAttempts) { attemptIndex ->
            val attempt = fallbackOnFailure("${label}_attempt_${attemptIndex + 1}", emptyList()) {
                // Forced refreshes and retries go straight to the network.
                if (forceNetwork || attemptIndex > 0) {
                    networkRequest()
                } else {
                    cachedRequest().ifEmpty { networkRequest() }
                }
            }
            if (attempt.isNotEmpty()) return attempt
            if (attemptIndex < maxAttempts - 1) {
                delay(HOME_CORE_RETRY_DELAYS_MS[attemptIndex])
            }
        }
        return emptyList()
    }

    internal var homeRecoveryAttempts = 0
    internal var homeRecoveryJob: Job? = null

    /**
     * Allows one recovery per entry in HOME_RECOVERY_DELAYS_MS. The counter is taken and
     * incremented when the recovery is scheduled, so the first call waits 2000 ms, the second 5000
     * ms, the third 10000 ms, and a fourth call returns at once because 3 is not below the size of
     * 3.
     */
    internal fun scheduleHomeRecovery() {
        if (drawerCategoryPending || selectedTab != 0 ||
            homeRecoveryJob?.isActive == true ||
            homeRecoveryAttempts >= HOME_RECOVERY_DELAYS_MS.size
        ) return
        val attempt = homeRecoveryAttempts
        homeRecoveryAttempts = attempt + 1
        homeRecoveryJob = viewModelScope.launch {
            delay(HOME_RECOVERY_DELAYS_MS[attempt])
            // After the delay, the state is re-checked; recovery is skipped if home was left, a
            // load is running, or all three of movies, series and categories are filled.
            if (selectedTab != 0 ||
                drawerCategoryPending ||
                loadDataJob?.isActive == true ||
                (moviesCache.isNotEmpty() && seriesCache.isNotEmpty() && categories.isNotEmpty())
            ) return@launch
            loadDataJob = null
            initHome()
        }
    }

    companion object {
        @Volatile internal var lastServerRevalidationAtMs: Long = 0L

        @Volatile internal var lastServerRevalidationAttemptAtMs: Long = 0L
        internal val ANIME_KEYWORDS = listOf("anime")
        internal val DORAMA_KEYWORDS = listOf("dorama", "drama coreano", "k-drama", "kdrama")
        internal val HOME_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 10_000L)
        private val HOME_CORE_RETRY_DELAYS_MS = longArrayOf(800L)
    }

    internal var serverDrivenMode: Boolean = false
    internal var serverHomeSections: List<HomeSection> = emptyList()

    /**
     * Uses elapsedRealtime, which is monotonic. Revalidation is not due within 60 s of the last
     * success; otherwise it is due if there was no attempt yet or the last attempt was at least 45
     * s ago. For example, with a success at 0 and an attempt at 100000, it returns false at 130000
     * and true at 145000.
     */
    internal fun serverRevalidationDue(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val lastRevalidationAt = lastServerRevalidationAtMs
        if (lastRevalidationAt > 0L && now - lastRevalidationAt < 60_000L) return false
        val lastAttemptAt = lastServerRevalidationAttemptAtMs
        return lastAttemptAt <= 0L ||
            now - lastAttemptAt >= 45_000L
    }

    /**
     * Also returns while a drawer category is pending; after the refresh, the filtered list
     * replaces categories and curated loads are scheduled.
     */
    internal fun startCategorySync() {
        if (ScreenApiGateway.enabled) return
        if (panelCanonicalMode) return
        if (categorySyncJob?.isActive == true || drawerCategoryPending) return
        categorySyncJob = viewModelScope.launch {
            val liveCategories = ContentRepository.refreshCategories()
            categories = filterAdultCategories(liveCategories)
            scheduleMissingCurated()
        }
    }

    /**
     * Requires the home tab, no pending drawer category, a due revalidation and a username. The
     * attempt time is stamped when the job starts and the success time only after movies return
     * with home still shown.
     */
    internal fun startCoreCatalogSync() {
        if (ScreenApiGateway.enabled) return
        if (panelCanonicalMode) return
        if (coreSyncJob?.isActive == true || drawerCategoryPending || selectedTab != 0) return
        if (!serverRevalidationDue()) return
        val username = ApiClient.username ?: return

        coreSyncJob = viewModelScope.launch {
            lastServerRevalidationAttemptAtMs = SystemClock.elapsedRealtime()
            val latestMovies = fallbackOnFailure("core_movies_sync", moviesCache) {
                ContentRepository.getTrendingMoviesFresh(username)
            }
            if (selectedTab != 0 || drawerCategoryPending) return@launch
            lastServerRevalidationAtMs = SystemClock.elapsedRealtime()

            moviesCache = latestMovies
            // Featured items are recomputed from all four caches after each cache update.
            updateFeatured(moviesCache + seriesCache + animesCache + doramasCache)
            publishSectionsIfChanged()
            persistHomeSnapshot()

            val latestSeries = fallbackOnFailure("core_series_sync", seriesCache) {
                ContentRepository.getTrendingSeriesFresh(username)
            }
            if (selectedTab != 0 || drawerCategoryPending) return@launch
            seriesCache = latestSeries
            updateFeatured(moviesCache + seriesCache + animesCache + doramasCache)
            publishSectionsIfChanged()
            persistHomeSnapshot()
            refreshPersonalSections()

            // Goes through the panel snapshot, which ignores empty lists, so a forced fetch that
            // yields nothing leaves the categories unchanged.
            fallbackOnFailure("category_sync_after_core", Unit) {
                applyPanelCategorySnapshot(ContentRepository.getCategories(force = true))
            }
            if (selectedTab != 0 || drawerCategoryPending) return@launch

            // Clearing the validation times before scheduleMissingCurated makes every subcategory
            // unvalidated again for that pass.
            subcategoryValidatedAtMs.clear()
            scheduleMissingCurated()
        }
    }

    /**
     * Leaving home cancels subcategory, virtual rail and periodic work; entering home cancels
     * category work instead.
     */
    fun selectTab(index: Int) {
        selectedTab = index
        drawerCategoryPending = false
        if (index != 0) {
            cancelHomeSubcategoryWork()
            cancelVirtualRailWork()
            periodicSyncJob?.cancel()
            periodicSyncJob = null
        }
        when (index) {
            0 -> {
                cancelCategoryWork()
                ContentRepository.prioritizeHome()
                refreshPersonalSections()
                // The server path returns before the today-games refresh and the cache hydration
                // check below.
                if (ScreenApiGateway.enabled) {
                    if (_isHomeSections.value != true) {
                        _isHomeSections.value = true
                    }
                    _isLoading.value = false
                    if (serverHomeSections.isEmpty()) {
                        loadDataJob = null
                        initHome()
                    } else {
                        publishServerDrivenSections()
                        schedulePeriodicSync()
                    }
                    return
                }
                if (_isHomeSections.value != true) {
                    _isHomeSections.value = true
                }
                _isLoading.value = false
                // Publishes without persisting, and only when nothing has been published yet.
                if ((_sections.value ?: emptyList()).isEmpty()) {
                    publishHomeNow(persist = false)
                }
                schedulePeriodicSync()
                scheduleTodayGamesRefresh(false)
                if (loadDataJob?.isActive != true &&
                    (moviesCache.isEmpty() || seriesCache.isEmpty() || categories.isEmpty())
                ) {
                    loadDataJob = null
                    initHome()
                }
            }
            1 -> startCategory(CategoryRequest(type = "live", title = "Ao Vivo"))
            2 -> startCategory(CategoryRequest(type = "vod", title = "Filmes"))
            3 -> startCategory(CategoryRequest(type = "series", title = "Séries"))
            4 -> if (ScreenApiGateway.enabled) {
                loadHomeVirtualCategory("animes")
            } else {
                showOrLoadCurated(animesCache, ANIME_KEYWORDS)
            }
            5 -> if (ScreenApiGateway.enabled) {
                loadHomeVirtualCategory("doramas")
            } else {
                showOrLoadCurated(doramasCache, DORAMA_KEYWORDS)
            }
        }
    }

    /**
     * The keyword lists are compared by equality: ANIME_KEYWORDS gives "Animes" and any other list
     * gives "Doramas". An empty cache is passed as null.
     */
    private fun showOrLoadCurated(cached: List<Content>, keywords: List<String>) {
        val request = CategoryRequest(
            title = if (keywords == ANIME_KEYWORDS) "Animes" else "Doramas",
            keywords = keywords
        )
        startCategory(request, if (cached.isEmpty()) null else cached)
    }

    /**
     * The first item of each cache is placed ahead of the full lists. For example, movies m1,m2
     * and series s1 give m1,s1,m1,m2,s1.
     */
    internal fun publishHomeNow(persist: Boolean = true) {
        if (serverDrivenMode) {
            _isHomeSections.value = true
            publishServerDrivenSections()
            return
        }
        _isHomeSections.value = true
        updateFeatured(
            listOfNotNull(
                moviesCache.firstOrNull(),
                seriesCache.firstOrNull(),
                animesCache.firstOrNull(),
                doramasCache.firstOrNull()
            ) + moviesCache + seriesCache + animesCache + doramasCache
        )
        publishSectionsIfChanged()
        if (persist) persistHomeSnapshot()
    }

    /**
     * List equality is structural, so a rebuild with equal sections leaves the LiveData untouched.
     */
    internal fun publishSectionsIfChanged() {
        val sections = buildHomeSections()
        if (_sections.value != sections) {
            _sections.value = sections
        }
    }
}
