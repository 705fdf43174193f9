/*
 * Keeps the home screen's state as LiveData streams (featured items, rails, tabs, loading flag and
 * category results) and fills them from in-memory caches and per-key load bookkeeping. initHome
 * chooses one of three paths. When ScreenApiGateway is enabled it uses the server-driven home.
 * When the core caches are empty it seeds them from a startup snapshot and then loads in the
 * background. Otherwise it syncs data that is already cached. The running load job and the
 * drawerCategoryPending flag stop a second home load from starting. activeCategoryRequest decides
 * whether filtering is allowed and what the filter screen receives.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.HomeCacheStore
import com.zalrevan.app.data.HomeStartupSnapshot
import com.zalrevan.app.data.HubSectionRoutes
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenHomeV8Response
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.data.ServerDrivenHomeCacheStore
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.ui.catalog.FilteredCatalogActivity
import com.zalrevan.app.util.CrashDiagnostics
import com.zalrevan.app.util.PerformanceTrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    private val watchProgressStore = WatchProgressStore(application)
    private val myListStore = MyListStore(application)
    private val homeCacheStore = HomeCacheStore(application)
    private val serverHomeCacheStore = ServerDrivenHomeCacheStore(application)
    /**
     * Read once at construction, so a change in recovery state later is not seen by this instance.
     */
    private val recoveryMode = CrashDiagnostics.isRecoveryMode(application)

    private val _featuredContent = MutableLiveData<List<Content>>()
    val featuredContent: LiveData<List<Content>> = _featuredContent
    private val _sections = MutableLiveData<List<HomeSection>>()
    val sections: LiveData<List<HomeSection>> = _sections
    private val _isLoading = MutableLiveData(true)
    val isLoading: LiveData<Boolean> = _isLoading
    private val _tabs = MutableLiveData<List<String>>()
    val tabsLive: LiveData<List<String>> = _tabs
    private val _isHomeSections = MutableLiveData(true)
    val isHomeSections: LiveData<Boolean> = _isHomeSections
    private val _categoryContent = MutableLiveData<List<Content>>()
    val categoryContent: LiveData<List<Content>> = _categoryContent
    private val _categoryError = MutableLiveData<String?>(null)
    val categoryError: LiveData<String?> = _categoryError

    /**
     * Index into the tab list, where 0 is the home tab; refreshServerDrivenHome does nothing on
     * any other value.
     */
    private var selectedTab = 0
    /**
     * Published as the tab labels only on the server-driven path.
     */
    private val fixedTabs = listOf( "Home", "Ao Vivo", "Filmes", "Séries", "Animes", "Doramas")

    private var categories: List<Category> = emptyList()
    private var moviesCache: List<Content> = emptyList()
    private var seriesCache: List<Content> = emptyList()
    private var launchesCache: List<Content> = emptyList()
    private var top10Cache: List<Content> = emptyList()
    private var todayGamesCache: List<Content> = emptyList()

    private var animesCache: List<Content> = emptyList()
    private var doramasCache: List<Content> = emptyList()

    private var homeRailOrder: List<String> = emptyList()
    private var serverDrivenMode = false
    private var serverHomeSections: List<HomeSection> = emptyList()
    /**
     * Server rails are tracked per key: section metadata, the running job and the earliest retry
     * time for each key.
     */
    private val serverHomeSectionMeta = mutableMapOf<String, ScreenHomeV8Section>()
    private val serverRailJobs = HashMap<String, Job>()
    private val serverRailRetryAtMs = HashMap<String, Long>()
    private val virtualRailContents = mutableMapOf<String, List<Content>>()
    /**
     * A rail key can be in the loaded, failed and loading sets independently, so callers must
     * check all three.
     */
    private val loadedVirtualRailKeys = HashSet<String>()
    private val failedVirtualRailKeys = HashSet<String>()
    private val loadingVirtualRailKeys = HashSet<String>()
    private val virtualRailJobs = HashMap<String, Job>()
    /**
     * A single permit lets only one holder at a time inside the guarded virtual-rail section.
     */
    private val virtualRailSemaphore = Semaphore(1)

    private val subcategoryContents = mutableMapOf<String, List<Content>>()
    private val loadedSubcategoryKeys = HashSet<String>()
    private val failedSubcategoryKeys = HashSet<String>()
    private val loadingSubcategoryKeys = HashSet<String>()
    private val subcategoryRetryAtMs = HashMap<String, Long>()
    /**
     * Timestamps here use SystemClock.elapsedRealtime, so they are only comparable with that clock
     * and not with wall time.
     */
    private val subcategoryValidatedAtMs = HashMap<String, Long>()

    private var continueWatching: List<Content> = emptyList()
    private var savedList: List<Content> = emptyList()
    private var fullCategoryContent: List<Content> = emptyList()
    private var activeCategoryRequest: CategoryRequest? = null
    private var loadDataJob: Job? = null
    /**
     * While true, both initHome and initServerDrivenHome return at once.
     */
    private var drawerCategoryPending = false

    /**
     * The "menu:" prefix is removed first, so both "live-closed" and "menu:live-closed" match;
     * with no active request this is false.
     */
    fun isClosedChannels(): Boolean =
        activeCategoryRequest?.serverSectionKey?.removePrefix("menu:") == "live-closed"

    // Live and sports catalogs cannot be filtered; everything else can.
    fun canFilterCatalog(): Boolean {
        // With no active request the home view is showing, and filtering is allowed.
        val request = activeCategoryRequest ?: return true
        return !(request.topLevelType == "live" ||
            request.categoryType == "live" ||
            request.virtualKey == "today_games" ||
            request.serverSectionKey?.startsWith("live-") == true ||
            request.serverSectionKey?.startsWith("sports-") == true ||
            HubSectionRoutes.routes[request.serverSectionKey?.removePrefix("menu:")]?.contentType == ContentType.LIVE)
    }

    fun openCatalogFilter(context: Context) {
        if (!canFilterCatalog()) return
        val request = activeCategoryRequest
        // A blank or missing category name falls back to the fixed title.
        val title = request?.categoryName?.takeIf { it.isNotBlank() } ?: "Catálogo"
        // Chooses categoryType first, then topLevelType, then "all".
        val type = request?.categoryType ?: request?.topLevelType ?: "all"
        val catId = request?.categoryId
        
        // Chooses the server section key, then the virtual key, then a key derived from curated
        // keywords. For example, a curated request named "Doramas" gets "doramas", and only the
        // exact name "Animes" gets "animes".
        val serverSectionKey = request?.serverSectionKey ?: request?.virtualKey ?: if (request?.curatedKeywords != null) {
            if (request.categoryName == "Animes") "animes" else "doramas"
        } else null
        
        // The comics flag compares exact strings, so a prefixed key such as "menu:dc" does not set
        // it.
        FilteredCatalogActivity.open(
            context,
            title,
            type,
            catId,
            serverSectionKey,
            isComicsSubcategory = request?.serverSectionKey in listOf("dc", "marvel", "movies-dc", "movies-marvel")
        )
    }

    fun initHome() {
        if (drawerCategoryPending) return
        // The server-driven path replaces everything below it, including the first-frame restore.
        if (ScreenApiGateway.enabled) {
            initServerDrivenHome()
            return
        }
        // This runs before the active-job check, so it still happens while a load is already in
        // progress.
        restoreTodayGamesFirstFrame()
        if (loadDataJob?.isActive == true) return
        // Both core caches are empty only before the first load has filled them.
        if (moviesCache.isEmpty() && seriesCache.isEmpty()) {
            val startupCore = HomeStartupSnapshot.consume()
            if (startupCore != null) {
                categories = filterAdultCategories(startupCore.categories)
                // Only rails whose key is visible on home are kept. Each is sanitized,
                // deduplicated and cut to 10 items, then recorded as loaded with the current
                // elapsed-realtime stamp.
                val visibleKeys = homeVisibleCategoryKeys(categories)
                startupCore.rails.forEach { (key, contents) ->
                    if (key in visibleKeys) {
                        subcategoryContents[key] = sanitizeContents(contents, deduplicate = true).take(10)
                        loadedSubcategoryKeys += key
                        subcategoryValidatedAtMs[key] = SystemClock.elapsedRealtime()
                    }
                }
                applyCachedHome(
                    CachedHomeCore(
                        movies = startupCore.movies,
                        series = startupCore.series,
                        animes = startupCore.animes,
                        doramas = startupCore.doramas
                    )
                )
            }
            // Personal sections refresh and the background load starts even when no snapshot was
            // available; in that case the load receives null.
            refreshPersonalSections()
            loadDataJob = viewModelScope.launch { initHomeFromSnapshot(startupCore) }
            return
        }
        // The caches are already filled, so the loading indicator is cleared before any sync runs.
        _isLoading.value = false
        if (ScreenApiGateway.enabled) {
            loadDataJob = viewModelScope.launch { initHomeNetwork() }
            schedulePeriodicSync()
            return
        }
        // Without categories a full category load runs. With them, the three syncs refresh what is
        // already cached.
        if (categories.isEmpty()) {
            loadDataJob = viewModelScope.launch { initHomeCategories() }
        } else {
            startCategorySync()
            startCoreCatalogSync()
            scheduleMissingCurated()
        }
        // The periodic sync is scheduled on both branches above.
        schedulePeriodicSync()
    }

    private fun initServerDrivenHome() {
        if (drawerCategoryPending || loadDataJob?.isActive == true) return
        // The mode flag is set and the fixed tabs are published before the network load starts.
        serverDrivenMode = true
        _tabs.value = fixedTabs
        refreshPersonalSections()
        loadDataJob = viewModelScope.launch { initServerDrivenHomeLoad() }
    }

    private suspend fun refreshServerDrivenHome(force: Boolean = true) {
        if (!ScreenApiGateway.enabled || selectedTab != 0 || drawerCategoryPending) return
        // This start time is passed to applyServerDrivenHome together with the "periodic" label.
        val startedAt = PerformanceTrace.now()
        // Gives up quietly when the server does not answer in time.
        val fresh: ScreenHomeV8Response? = withTimeoutOrNull(3200L) { fetchServerDrivenHome(force) }
        if (fresh == null) return
        // An empty response leaves the current rails in place instead of clearing them.
        if (fresh.sections.isEmpty()) return
        applyServerDrivenHome(fresh, "periodic", startedAt)
        // The fresh home is applied to the screen first. It is then saved to the disk cache on the
        // IO dispatcher, but only when a non-blank username is set.
        val username = ApiClient.username?.takeIf { it.isNotBlank() } ?: return
        withContext(Dispatchers.IO) {
            serverHomeCacheStore.save(username, fresh)
        }
    }

}
