/*
 * Holds the home screen's state for a view model. Screen data is published as read-only LiveData,
 * each backed by a private MutableLiveData that only this class can write. Background work is
 * tracked through nullable Job handles, one field per task, plus per-key maps for rail jobs. Rail
 * and subcategory progress is kept in keyed maps and in loaded, failed and loading key sets. The
 * companion holds the timing and size limits, two timestamps shared by every instance, and a
 * static catalog of virtual rails, each with a key, a display title and selectors that pair a
 * content type with a set of category names.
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
import com.zalrevan.app.data.BrowseCursor
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.HomeCacheStore
import com.zalrevan.app.data.HomeStartupSnapshot
import com.zalrevan.app.data.HubSectionRoutes
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.ScreenHomeResponse
import com.zalrevan.app.data.ScreenHomeV8Response
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.data.ServerDrivenHomeCacheStore
import com.zalrevan.app.data.VirtualCategoryTarget
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.model.StreamingHub
import com.zalrevan.app.ui.catalog.FilteredCatalogActivity
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.CategoryLabelFormatter
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.ContentDeduplicator
import com.zalrevan.app.util.ContentVisibilityPolicy
import com.zalrevan.app.util.CrashDiagnostics
import com.zalrevan.app.util.HomeRailPolicy
import com.zalrevan.app.util.PerformanceTrace
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Application passed in reaches AndroidViewModel, so this view model can reach the application
 * context without holding an Activity.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each view model builds its own ContentRepository at construction, so two instances never
     * share this repository object.
     */
    // Repositório responsável pelo acesso aos dados do servidor
    internal val repository = ContentRepository()
    internal val watchProgressStore = WatchProgressStore(application)
    internal val myListStore = MyListStore(application)
    internal val homeCacheStore = HomeCacheStore(application)
    internal val serverHomeCacheStore = ServerDrivenHomeCacheStore(application)
    /**
     * Tab 0 is the Home; any other value blocks Home publishing.
     * Index into the tab list, where 0 is the home tab; refreshServerDrivenHome does nothing on
     * any other value.
     * 0 is the home tab; selectTab maps 1 to 5 to live, movies, series, animes and doramas.
     */
    var selectedTab = 0
        private set
    /**
     * Read once at construction, so a change in recovery state later is not seen by this instance.
     * When true, `scheduleMissingCurated` returns without loading anything.
     */
    private val recoveryMode = CrashDiagnostics.isRecoveryMode(application)
    // LiveData para conteúdo em destaque e seções da Home
    internal val _featuredContent = MutableLiveData<List<Content>>(emptyList())
    val featuredContent: LiveData<List<Content>> = _featuredContent
    /**
     * Rails shown on the Home; publishServerDrivenSections compares against this before assigning.
     */
    private val _sections = MutableLiveData<List<HomeSection>>(emptyList())
    val sections: LiveData<List<HomeSection>> = _sections
    /**
     * Starts true and is cleared by every successful apply path.
     */
    internal val _isLoading = MutableLiveData(true)
    val isLoading: LiveData<Boolean> = _isLoading
    internal val fixedTabs = appHomeTabs(
        showSeries = com.zalrevan.app.BuildConfig.SHOW_SERIES_HOME_TAB
    )
    internal val _tabs = MutableLiveData<List<String>>(fixedTabs)
    val tabsLive: LiveData<List<String>> = _tabs
    internal val _isHomeSections = MutableLiveData(true)
    val isHomeSections: LiveData<Boolean> = _isHomeSections
    internal val _categoryContent = MutableLiveData<List<Content>>()
    val categoryContent: LiveData<List<Content>> = _categoryContent
    /**
     * Nullable, so publishing null can replace an earlier message.
     */
    internal val _categoryError = MutableLiveData<String?>(null)
    val categoryError: LiveData<String?> = _categoryError
    /**
     * Each Job field holds the handle of one coroutine so it can be checked or cancelled later; it
     * stays null until a coroutine is assigned.
     * Each handle lets later work, or onCleared, cancel a running coroutine; a null handle is
     * skipped by the safe call.
     */
    internal var loadDataJob: Job? = null
    /**
     * The channel carries SubcategoryLoadRequest items to a consumer and stays null until created.
     */
    private var subcategoryChannel: Channel<SubcategoryLoadRequest>? = null
    private var subcategoryWorkerJob: Job? = null
    /**
     * Each sync job is checked with isActive before launching, so at most one of each kind runs at
     * a time.
     */
    private var coreSyncJob: Job? = null
    internal var categoryPreviewJob: Job? = null
    private var categoryFullJob: Job? = null
    private var categorySyncJob: Job? = null
    private var liveEpgJob: Job? = null
    private var missingCuratedJob: Job? = null
    private var personalJob: Job? = null
    private var featuredJob: Job? = null
    internal var todayGamesDelayJob: Job? = null
    internal var todayGamesRestoreJob: Job? = null
    private var persistJob: Job? = null
    private var subcategoryPersistJob: Job? = null
    private var periodicSyncJob: Job? = null
    private var todayGamesJob: Job? = null
    private var homePublishJob: Job? = null
    internal var homeRecoveryJob: Job? = null
    /**
     * restoreCachedTaxonomy only fills this while it is still empty, so categories already loaded
     * are kept.
     */
    internal var categories: List<Category> = emptyList()
    /**
     * These caches outlive single loads, so an empty or failed refresh can leave earlier content
     * in place.
     */
    internal var moviesCache: List<Content> = emptyList()
    internal var seriesCache: List<Content> = emptyList()
    private var launchesCache: List<Content> = emptyList()
    private var top10Cache: List<Content> = emptyList()
    /**
     * Fallback for the today_games section when the server sends it without items.
     */
    internal var todayGamesCache: List<Content> = emptyList()
    /**
     * Anime and dorama lists are filled in place by `scheduleMissingCurated`. The movie and series
     * lists serve as the 24-item preview fallback in `startCategory`.
     */
    internal var animesCache: List<Content> = emptyList()
    internal var doramasCache: List<Content> = emptyList()
    private var homeRailOrder: List<String> = emptyList()
    /** Ligado quando a Home v8 do servidor traz seções; a partir daí as seções da API são publicadas. */
    var serverDrivenMode = false
    /**
     * When true, startCategorySync and startCoreCatalogSync return without doing anything.
     * Ligado quando a resposta da Home é canônica do painel (sinal explícito ou versão "5.x").
     */
    internal var panelCanonicalMode: Boolean = false
    /**
     * Seções da Home vindas do servidor.
     */
    internal var serverHomeSections: List<HomeSection> = emptyList()
    /**
     * Keyed by the trimmed, lowercased section key, in server order; cleared on every v8 apply.
     * LinkedHashMap keeps insertion order, so iterating the section metadata gives keys in the
     * order they were put in, unlike the plain HashMaps around it.
     */
    internal val serverHomeSectionMeta = linkedMapOf<String, ScreenHomeV8Section>()
    /**
     * Server rails are tracked per key: section metadata, the running job and the earliest retry
     * time for each key.
     * One loading job per server section key. An active entry stops a second request for the same
     * rail.
     */
    internal val serverRailJobs = HashMap<String, Job>()
    /**
     * Per-key timestamps in milliseconds, kept apart from the job map so a key can carry a retry
     * time without a running job.
     */
    internal val serverRailRetryAtMs = HashMap<String, Long>()
    /**
     * Rail contents keyed by rail key, iterated in insertion order; the three sets below track the
     * loaded, failed and loading state of each key separately from the contents.
     */
    internal val virtualRailContents = LinkedHashMap<String, List<Content>>()
    /**
     * A rail key can be in the loaded, failed and loading sets independently, so callers must
     * check all three.
     */
    internal val loadedVirtualRailKeys = HashSet<String>()
    internal val failedVirtualRailKeys = HashSet<String>()
    internal val loadingVirtualRailKeys = HashSet<String>()
    internal val virtualRailJobs = HashMap<String, Job>()
    /**
     * Semaphore(2) gives two permits, so at most two coroutines hold it at once and a third
     * suspends in acquire until a permit is released.
     */
    internal val virtualRailSemaphore = Semaphore(2)
    /**
     * Keyed by ContentRepository.typeKeyForCategory; the five sets and maps below share this key
     * space and are always pruned together with it.
     * Subcategory state mirrors the virtual-rail state: ordered contents, three status sets, and
     * two per-key millisecond timestamps for retry and validation.
     * Holds at most 10 sanitized items per subcategory key. A `LinkedHashMap` keeps keys in
     * insertion order.
     * Rails per category key, each capped at 10 items when filled from applyScreenHome.
     */
    internal val subcategoryContents = LinkedHashMap<String, List<Content>>()
    private val loadedSubcategoryKeys = HashSet<String>()
    /**
     * Keys whose last load timed out, threw or returned nothing without a forced refresh. A key is
     * cleared on success or when it is enqueued again.
     */
    private val failedSubcategoryKeys = HashSet<String>()
    /**
     * Keys that are queued or being loaded. This set blocks duplicate requests until
     * `loadSubcategory`'s finally block removes the key.
     * Subcategory keys currently being loaded; cleared together with the subcategory channel so
     * the same keys can be requested again.
     */
    internal val loadingSubcategoryKeys = HashSet<String>()
    /**
     * Elapsed-realtime time before which a key may not be enqueued again. It is set to failure
     * time plus 30000 ms.
     */
    private val subcategoryRetryAtMs = HashMap<String, Long>()
    /**
     * Elapsed-realtime time of the last load that ended with content or with a confirmed empty
     * result. A forced refresh uses it to skip keys checked within 300000 ms.
     * Timestamps here use SystemClock.elapsedRealtime, so they are only comparable with that clock
     * and not with wall time.
     */
    private val subcategoryValidatedAtMs = HashMap<String, Long>()
    // Controle do último assistido carregado
    internal var continueWatching = emptyList<Content>()
    // Controle de favoritos carregados
    internal var savedList = emptyList<Content>()
    /**
     * Plain flags and counters owned by this instance; visibleCategoryCount starts at zero and
     * lastTodayGamesRefreshAtMs at 0L, an epoch value earlier than any real timestamp.
     * While restoringCachedHome is true, persistHomeSnapshot does nothing, so restored cache data
     * is not written back as a fresh snapshot.
     */
    // Marca a republicação da Home a partir do cache salvo
    private var restoringCachedHome = false
    internal var visibleCategoryCount = 0
    internal var fullCategoryLoading = false
    internal var fullCategoryLoaded = false
    /**
     * fullCategoryContent is everything loaded for the active category, and visibleCategoryCount
     * is how much of it is published; both are reset by cancelCategoryWork.
     */
    internal var fullCategoryContent: List<Content> = emptyList()
    /**
     * The active category request and browse cursor are nullable; null means no request or cursor
     * is set.
     */
    internal var activeCategoryRequest: CategoryRequest? = null
    internal var browseCursor: BrowseCursor? = null
    /**
     * Zero until the first successful today's-games load. This makes the first non-forced refresh
     * pass the 180-second throttle as long as the cache is empty.
     */
    internal var lastTodayGamesRefreshAtMs = 0L
    internal var homeRecoveryAttempts = 0
    /**
     * While true, home publishing, periodic sync, core sync and recovery are all skipped;
     * selectTab always resets it to false.
     * While true, both initHome and initServerDrivenHome return at once.
     * Enquanto uma categoria do menu lateral está pendente, a Home não é republicada.
     */
    internal var drawerCategoryPending: Boolean = false

    /*
     * Keeps the home screen's state as LiveData streams (featured items, rails, tabs, loading flag and
     * category results) and fills them from in-memory caches and per-key load bookkeeping. initHome
     * chooses one of three paths. When ScreenApiGateway is enabled it uses the server-driven home.
     * When the core caches are empty it seeds them from a startup snapshot and then loads in the
     * background. Otherwise it syncs data that is already cached. The running load job and the
     * drawerCategoryPending flag stop a second home load from starting. activeCategoryRequest decides
     * whether filtering is allowed and what the filter screen receives.
     */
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
            showKinds = request?.serverSectionKey in listOf("dc", "marvel", "movies-dc", "movies-marvel")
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
            loadDataJob = viewModelScope.launch { runInitHome(startupCore) }
            return
        }
        // The caches are already filled, so the loading indicator is cleared before any sync runs.
        _isLoading.value = false
        if (ScreenApiGateway.enabled) {
            loadDataJob = viewModelScope.launch { revalidateHomeAfterDelay() }
            schedulePeriodicSync()
            return
        }
        // Without categories a full category load runs. With them, the three syncs refresh what is
        // already cached.
        if (categories.isEmpty()) {
            loadDataJob = viewModelScope.launch { resumeTaxonomy() }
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
        loadDataJob = viewModelScope.launch { runServerDrivenHomeInit() }
    }

    internal suspend fun refreshServerDrivenHome(force: Boolean = true) {
        if (!ScreenApiGateway.enabled || selectedTab != 0 || drawerCategoryPending) return
        // This start time is passed to applyServerDrivenHome together with the "periodic" label.
        val startedAt = PerformanceTrace.now()
        // Gives up quietly when the server does not answer in time.
        val fresh: ScreenHomeV8Response? = withTimeoutOrNull(HOME_V8_WALL_TIMEOUT_MS) { fetchScreenHome(force) }
        if (fresh == null) return
        // An empty response leaves the current rails in place instead of clearing them.
        if (fresh.sections.isEmpty()) return
        applyServerDrivenHome(fresh, "periodic", startedAt)
        // The fresh home is applied to the screen first. It is then saved to the disk cache on the
        // IO dispatcher, but only when a non-blank username is set.
        val username = ApiClient.username?.takeIf { it.isNotBlank() } ?: return
        withContext(Dispatchers.IO) {
            persistServerDrivenHome(username, fresh)
        }
    }

    /*
     * Holds the Home screen state: content caches, server section metadata and per-category rail
     * state, published to observers through LiveData. Data arrives by three paths: a server-driven v8
     * response (applyServerDrivenHome), the older screen response (applyScreenHome), or a saved
     * snapshot and taxonomy restored from disk. Publishing to the Home only happens while selectedTab
     * is 0 and no drawer category is pending. The suspend functions load and sanitise on IO and
     * Default, then apply on the caller's context. The LiveData value setters they reach require that
     * caller to be on the main thread.
     */
    /**
     * ViewModel que gerencia o estado da interface do usuário e os dados da aplicação.
     * Utiliza o repositório para buscar dados de forma assíncrona e coordena o preenchimento de seções no LiveData.
     */
    /**
     * Personal rails come first, then the server sections. Each personal rail drops stale
     * identities, passes through homeVisibleContents and keeps 10 items; an empty rail is left
     * out. For example, 15 items with 2 stale leave 13, and at most 10 of them are shown.
     */
    private fun buildServerDrivenHomeSections(): List<HomeSection> {
        val built = mutableListOf<HomeSection>()
        continueWatching.filterNot { ContentRepository.isKnownStaleIdentity(it) }.let { homeVisibleContents(it).take(HOME_SECTION_ITEMS) }
            .takeIf { it.isNotEmpty() }?.let { built += HomeSection("Continuar assistindo", it) }
        savedList.filterNot { ContentRepository.isKnownStaleIdentity(it) }.let { homeVisibleContents(it).take(HOME_SECTION_ITEMS) }
            .takeIf { it.isNotEmpty() }?.let { built += HomeSection("Favoritos", it) }
        built.addAll(serverHomeSections)
        return built
    }

    internal fun publishServerDrivenSections() {
        // Returns without publishing outside server-driven mode, off the Home tab, or while a
        // drawer category is pending.
        if (!serverDrivenMode || selectedTab != 0 || drawerCategoryPending) return
        val next = buildServerDrivenHomeSections()
        // Assigns only when the list differs under equals, so observers are not notified again for
        // the same content.
        if (_sections.value != next) _sections.value = next
    }

    internal fun applyServerDrivenHome(home: ScreenHomeV8Response, source: String, startedAt: Long) {
        // An empty response leaves all earlier state and the mode unchanged.
        if (home.sections.isEmpty()) return
        // Set before building, so it stays on even when every section is dropped at the empty
        // check below.
        serverDrivenMode = true
        serverHomeSectionMeta.clear()
        val built = home.sections.mapNotNull { raw ->
            val key = raw.key.trim().lowercase()
            // Sections with a blank key are skipped and get no metadata entry.
            if (key.isBlank()) return@mapNotNull null
            serverHomeSectionMeta[key] = raw
            when (key) {
                "streamings" -> raw.providers.mapNotNull { provider ->
                    val id = provider.providerKey.trim()
                    val name = provider.title.trim()
                    // A provider needs both providerKey and title. A blank key becomes
                    // "streaming-" plus the id, so providerKey 42 gives "streaming-42".
                    if (id.isBlank() || name.isBlank()) return@mapNotNull null
                    StreamingHub(provider.key.ifBlank { "streaming-$id" }, name, id)
                }.takeIf { it.isNotEmpty() }?.let {
                    HomeSection(raw.title, streamingHubs = it)
                }
                "today_games" -> {
                    // Items are forced to type "live", sanitised and capped at 40. When none
                    // remain, todayGamesCache is used instead. The field itself is not updated
                    // here.
                    val games = sanitizeScreenContents(raw.items.map { item -> item.copy(streamKind = "live") }).take(TODAY_GAMES_SECTION_ITEMS)
                    (games.ifEmpty { todayGamesCache }).let { shownGames ->
                        HomeSection(raw.title, contents = shownGames, isLoading = shownGames.isEmpty())
                    }
                }
                else -> {
                    val items = sanitizeScreenContents(raw.items).take(HOME_SECTION_ITEMS)
                    // A rail can be opened when its kind is content, it has more items, or it has
                    // an endpoint. Rails that cannot be opened and have no items are dropped.
                    val canOpen = raw.kind.equals("content", true) || raw.hasMore || !raw.endpoint.isNullOrBlank()
                    if (items.isEmpty() && !canOpen) return@mapNotNull null
                    HomeSection(raw.title, items, serverSectionKey = key.takeIf { canOpen }, showAll = canOpen)
                }
            }
        }
        // When every section was dropped, nothing is published and the previous sections stay.
        if (built.isEmpty()) return
        serverHomeSections = built
        _tabs.value = fixedTabs
        _isHomeSections.value = true
        // The featured carousel keeps at most 5 sanitised items.
        _featuredContent.value = sanitizeScreenContents(home.featured).take(FEATURED_LIMIT)
        publishServerDrivenSections()
        _isLoading.value = false
        if (serverHomeSectionMeta["today_games"]?.items.isNullOrEmpty()) {
            // A refresh is requested only when the server sent no game items. It passes true when
            // there is no cached game list to show meanwhile.
            scheduleTodayGamesRefresh(todayGamesCache.isEmpty())
        }
        PerformanceTrace.mark("home_v8_ready", startedAt, "source=$source,v=${home.version},architecture=${home.architecture},sections=${built.size},featured=${_featuredContent.value.orEmpty().size}")
    }




    /** Restaura o último Início salvo; devolve false quando ainda não existe cache válido. */
    internal suspend fun restoreCachedHome(): Boolean {
        // Without a stored username there is no snapshot to look up.
        val username = ApiClient.getUsername() ?: return false
        val snapshot = withContext(Dispatchers.IO) { CachedHomeSnapshotLoader(this@HomeViewModel, username)() } ?: return false
        // Sanitising runs off the main thread. The apply step then runs back on the caller's
        // context.
        val safeSnapshot = withContext(Dispatchers.Default) { SanitizedCachedHome(this@HomeViewModel, snapshot)() }
        applyCachedHome(safeSnapshot)
        return true
    }

    private fun applyCachedHome(snapshot: CachedHomeCore) {
        moviesCache = snapshot.movies
        seriesCache = snapshot.series
        animesCache = snapshot.animes
        doramasCache = snapshot.doramas
        repository.seedHomePreview(moviesCache, seriesCache)

        _tabs.value = fixedTabs
        // The flag is true only for the duration of this publish call.
        restoringCachedHome = true
        publishHomeNow(persist = false)
        restoringCachedHome = false

        _isLoading.value = false
    }

    internal suspend fun restoreCachedTaxonomy(username: String) {
        val cachedCategories = withContext(Dispatchers.IO) { CachedCategoriesLoader(this@HomeViewModel)() }
        // The cached list is filtered on Default. The result replaces categories only when none
        // are loaded.
        val filteredCategories = withContext(Dispatchers.Default) { FilteredCategoriesLoader(this@HomeViewModel, cachedCategories)() }
        if (categories.isEmpty()) categories = filteredCategories

        // All subcategory rail state is reset, so every rail loads again under the restored
        // taxonomy.
        subcategoryContents.clear()
        loadedSubcategoryKeys.clear()
        failedSubcategoryKeys.clear()
        loadingSubcategoryKeys.clear()
        subcategoryRetryAtMs.clear()
        subcategoryValidatedAtMs.clear()
        ContentRepository.seedCategories(categories)
        repository.seedHomeSubcategoryPreviews(emptyMap())

        // Publishes only when the Home is visible and no drawer category is waiting.
        if (!drawerCategoryPending && selectedTab == 0) {
            publishHomeNow(persist = false)
        }
        PerformanceTrace.event(
            "home_taxonomy_restored",
            "categories=${categories.size},rawRails=0,user=${username.isNotBlank()}"
        )
    }

    /** Aplica a resposta da Home da tela; devolve false quando ela não traz filmes nem séries. */
    private fun applyScreenHome(home: ScreenHomeResponse, homeStartedAt: Long): Boolean {
        // Modo canônico do painel: sinal explícito da resposta ou versão "5.x".
        panelCanonicalMode = home.panelCanonical || home.version?.startsWith("5") == true
        if (home.categories.isNotEmpty()) {
            // Canonical panel responses use the panel snapshot, and all others use the server
            // snapshot.
            if (panelCanonicalMode) applyPanelCategorySnapshot(home.categories) else applyServerCategorySnapshot(home.categories)
        }
        val movies = sanitizeScreenContents(home.movies)
        val series = sanitizeScreenContents(home.series)
        // Returns before touching any cache, so a response with no movies or series keeps the
        // previous Home.
        if (movies.isEmpty() && series.isEmpty()) return false

        moviesCache = movies
        seriesCache = series
        launchesCache = sanitizeScreenContents(home.launches)
        top10Cache = sanitizeScreenContents(home.top10)
        animesCache = sanitizeScreenContents(home.animes)
        doramasCache = sanitizeScreenContents(home.doramas)
        // Duplicate rail keys are removed, keeping their first position.
        homeRailOrder = home.railOrder.distinct()
        // Home canônica lazy: descarta os trilhos de subcategoria carregados antes.
        if (panelCanonicalMode && home.lazyRails) {
            subcategoryContents.clear()
            loadedSubcategoryKeys.clear()
            failedSubcategoryKeys.clear()
            loadingSubcategoryKeys.clear()
            subcategoryRetryAtMs.clear()
            subcategoryValidatedAtMs.clear()
        } else if (home.rails.isNotEmpty()) {
            // Only rails whose category is visible are stored. A rail with no valid items keeps
            // its earlier content.
            val visibleKeys = homeVisibleCategoryKeys(categories)
            val checkedAt = SystemClock.elapsedRealtime()
            home.rails.forEach { (categoryId, rawItems) ->
                if (categoryId in visibleKeys) {
                    val items = sanitizeScreenContents(rawItems).take(10)
                    if (items.isNotEmpty()) {
                        subcategoryContents[categoryId] = items
                        loadedSubcategoryKeys += categoryId
                        failedSubcategoryKeys -= categoryId
                        subcategoryValidatedAtMs[categoryId] = checkedAt
                    }
                }
            }
            // Persisting is scheduled even when no rail was stored.
            scheduleSubcategoryPersist()
        }
        repository.seedHomePreview(moviesCache, seriesCache)
        _tabs.value = fixedTabs
        publishHomeNow(persist = true)

        val fullFeatured = sanitizeScreenContents(home.featured)
        val featuredPool = fullFeatured + launchesCache + top10Cache + moviesCache + seriesCache + animesCache + doramasCache
        // Duplicates by type and id keep their first occurrence. Server featured items therefore
        // take precedence over the same title in launches, top 10 or the other caches.
        val unique = featuredPool.distinctBy { it.type to it.id }
        updateFeatured(unique)
        _isLoading.value = false
        // Unlike the v8 path, the refresh is requested on every successful apply, with false as
        // the argument.
        scheduleTodayGamesRefresh(false)
        PerformanceTrace.mark(
            "home_bootstrap_ready",
            homeStartedAt,
            "v=${home.version}, canonical=$panelCanonicalMode, featured=${fullFeatured.size}, launches=${launchesCache.size}, top10=${top10Cache.size}, movies=${moviesCache.size}, series=${seriesCache.size}, categories=${categories.size}, railOrder=${homeRailOrder.size}"
        )
        return true
    }

    /*
     * Drives the home screen's content load through the suspend function loadData. It first asks for a
     * single screen-API payload under a timeout, and a successful apply ends the load. If the screen
     * gateway is enabled but gives nothing usable, it shows cached content and schedules refresh and
     * recovery rather than scanning. Otherwise it checks categories, then loads movies and then
     * series, showing each rail as it arrives. The in-memory caches, categories and recovery job
     * persist between calls, while the revalidation timestamps live in the companion and are shared by
     * every instance.
     */
    private val context: Context = application.applicationContext

    private val cache = HomeCacheStore(context)






    suspend fun loadData(homeStartedAt: Long, forceNetwork: Boolean) {
        if (forceNetwork) {
            lastServerRevalidationAttemptAtMs = SystemClock.elapsedRealtime()
        }
        try {
            // The spinner shows only when no movies or series are cached yet.
            _isLoading.value = moviesCache.isEmpty() && seriesCache.isEmpty()
            repository.ensureAuthenticated()
            _tabs.value = fixedTabs
            // withTimeoutOrNull returns null on timeout, so the check below covers both a timeout
            // and a payload applyScreenHome rejects.
            val screenHome = withTimeoutOrNull(SCREEN_API_HOME_TIMEOUT_MS) {
                ScreenHomeLoader(this@HomeViewModel, forceNetwork).load()
            }
            if (screenHome != null && applyScreenHome(screenHome, homeStartedAt)) {
                homeRecoveryAttempts = 0
                homeRecoveryJob?.cancel()
                homeRecoveryJob = null
                return
            }
            // With the gateway enabled, the legacy per-section scan below never runs.
            if (ScreenApiGateway.enabled) {
                PerformanceTrace.event("home_screen_api_failed_no_legacy_scan")
                if (moviesCache.isEmpty() && seriesCache.isEmpty()) {
                    publishHomeNow(persist = false)
                }
                _isLoading.value = false
                scheduleTodayGamesRefresh(todayGamesCache.isEmpty())
                scheduleHomeRecovery()
                return
            }

            // Type strings are normalized first, so any spelling that normalizes to vod or series
            // counts.
            var includeMovies = categories.any { normalizeHomeCategoryType(it.type) == "vod" }
            var includeSeries = categories.any { normalizeHomeCategoryType(it.type) == "series" }
            // Only fetch policy categories when the known ones lack a movie or series section.
            if (!includeMovies || !includeSeries) {
                // Passes emptyList as the fallback value, and an empty result leaves the include
                // flags as they were.
                val fetchedCategories = fallbackOnFailure("home_categories", emptyList<Category>()) {
                    repository.getHomeCategories(forceRefresh = forceNetwork)
                }
                if (fetchedCategories.isNotEmpty()) {
                    applyServerCategorySnapshot(fetchedCategories)
                    // Recomputed from the fetched list alone, not from a merge with the earlier
                    // categories.
                    includeMovies = fetchedCategories.any { normalizeHomeCategoryType(it.type) == "vod" }
                    includeSeries = fetchedCategories.any { normalizeHomeCategoryType(it.type) == "series" }
                }
            }

            val rawMovies = loadCorePreviewWithRetry(
                "home_movies",
                forceNetwork,
                { HomeMoviesLoader(this@HomeViewModel).load() },
                { HomeMoviesRefresher(this@HomeViewModel).load() }
            )
            // The raw movies are still loaded when includeMovies is false, but they are discarded.
            val freshMovies = if (includeMovies) {
                withContext(Dispatchers.Default) { sanitizeContents(rawMovies, true) }
            } else {
                emptyList()
            }
            // Example: with 20 cached movies and 0 fresh, the cache keeps its 20, but an empty
            // cache takes the empty result.
            if (freshMovies.isNotEmpty() || moviesCache.isEmpty()) {
                moviesCache = freshMovies
            }
            // Movies are published straight away, so their rail can appear before the series
            // request has finished.
            if (!drawerCategoryPending && freshMovies.isNotEmpty()) {
                publishHomeNow(persist = false)
                _isLoading.value = false
                PerformanceTrace.mark(
                    "home_primary_rail_ready",
                    homeStartedAt,
                    "movies=${freshMovies.size}"
                )
                delay(HOME_SECONDARY_FILL_DELAY_MS)
            }

            val rawSeries = loadCorePreviewWithRetry(
                "home_series",
                forceNetwork,
                { HomeSeriesLoader(this@HomeViewModel).load() },
                { HomeSeriesRefresher(this@HomeViewModel).load() }
            )
            val freshSeries = if (includeSeries) {
                withContext(Dispatchers.Default) { sanitizeContents(rawSeries, true) }
            } else {
                emptyList()
            }
            if (freshSeries.isNotEmpty() || seriesCache.isEmpty()) {
                seriesCache = freshSeries
            }
            if (!drawerCategoryPending && freshSeries.isNotEmpty()) {
                scheduleHomePublish(persist = false)
                _isLoading.value = false
            }
            // This persisting publish runs even when both lists are empty, as long as no drawer
            // category is pending.
            if (!drawerCategoryPending) {
                _isLoading.value = false
                scheduleHomePublish(persist = true)
                PerformanceTrace.mark(
                    "home_core_ready",
                    homeStartedAt,
                    "movies=${moviesCache.size}, series=${seriesCache.size}"
                )
            }
            // The revalidation time is recorded only when the forced load produced some content.
            if (forceNetwork && (moviesCache.isNotEmpty() || seriesCache.isNotEmpty())) {
                lastServerRevalidationAtMs = SystemClock.elapsedRealtime()
                ApiClient.username?.let { username ->
                    withContext(Dispatchers.IO) { cache.markServerRevalidated(username) }
                }
            }

            // Recovery counters are reset only when movies, series and categories are all present;
            // any gap schedules another attempt.
            if (moviesCache.isNotEmpty() && seriesCache.isNotEmpty() && categories.isNotEmpty()) {
                homeRecoveryAttempts = 0
                homeRecoveryJob?.cancel()
                homeRecoveryJob = null
            } else {
                scheduleHomeRecovery()
            }
            if (recoveryMode) {
                PerformanceTrace.event("home_recovery_mode_core_only")
            } else {
                scheduleMissingCurated()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            PerformanceTrace.error("home_load_failed", error)
            if (moviesCache.isEmpty() && seriesCache.isEmpty()) {
                publishHomeNow(persist = false)
            }
            _tabs.value = fixedTabs
            scheduleHomeRecovery()
        } finally {
            // Runs on every exit, including the early returns and cancellation, so the spinner
            // never stays on.
            _isLoading.value = false
        }
    }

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
            .mapNotNull { HomeCategoryKeyMapper(this).invoke(it) }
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
     * Starts the home refresh loop of runPeriodicSync (every 180 s) once. The loop stops itself
     * when home is left, and selectTab also cancels it for other tabs.
     */
    internal fun schedulePeriodicSync() {
        if (selectedTab != 0 || drawerCategoryPending || periodicSyncJob?.isActive == true) return
        periodicSyncJob = viewModelScope.launch { runPeriodicSync() }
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
                .map { KnownContentIdentityResolver(it) }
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
        val maxAttempts = HOME_CORE_REQUEST_ATTEMPTS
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



    /**
     * Uses elapsedRealtime, which is monotonic. Revalidation is not due within 60 s of the last
     * success; otherwise it is due if there was no attempt yet or the last attempt was at least 45
     * s ago. For example, with a success at 0 and an attempt at 100000, it returns false at 130000
     * and true at 145000.
     */
    internal fun serverRevalidationDue(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val lastRevalidationAt = lastServerRevalidationAtMs
        if (lastRevalidationAt > 0L && now - lastRevalidationAt < SERVER_REVALIDATION_INTERVAL_MS) return false
        val lastAttemptAt = lastServerRevalidationAttemptAtMs
        return lastAttemptAt <= 0L ||
            now - lastAttemptAt >= FAILED_REVALIDATION_RETRY_MS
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
            val liveCategories = fallbackOnFailure("category_sync", emptyList<Category>()) {
                repository.getHomeCategories(forceRefresh = true)
            }
            val filtered = filterAdultCategories(liveCategories)
            if (filtered.isNotEmpty()) categories = filtered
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
                HomeMoviesRefresher(this@HomeViewModel).load()
            }
            if (selectedTab != 0 || drawerCategoryPending) return@launch
            lastServerRevalidationAtMs = SystemClock.elapsedRealtime()

            moviesCache = latestMovies
            // Featured items are recomputed from all four caches after each cache update.
            updateFeatured(moviesCache + seriesCache + animesCache + doramasCache)
            publishSectionsIfChanged()
            persistHomeSnapshot()

            val latestSeries = fallbackOnFailure("core_series_sync", seriesCache) {
                HomeSeriesRefresher(this@HomeViewModel).load()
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
                applyPanelCategorySnapshot(repository.getCategories(forceRefresh = true))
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
            1 -> startCategory(CategoryRequest(topLevelType = "live", categoryName = "Ao Vivo"))
            2 -> startCategory(CategoryRequest(topLevelType = "vod", categoryName = "Filmes"))
            3 -> startCategory(CategoryRequest(topLevelType = "series", categoryName = "Séries"))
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
            categoryName = if (keywords == ANIME_KEYWORDS) "Animes" else "Doramas",
            curatedKeywords = keywords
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

    /*
     * Builds the home screen's rails and fills them lazily as they come into view. Fixed virtual rails
     * are defined by specs whose selectors match real catalog categories. Resolving a spec yields
     * category targets, and the previews for those targets are fetched in parallel and merged into one
     * rail. buildHomeSections assembles the rails from cached state, and onHomeSectionVisible starts
     * loading a rail when it appears. The loading, loaded and failed key sets decide whether a rail
     * shows a spinner, an error or items, and opening a virtual category first cancels all pending
     * rail work.
     */
    /**
     * Debounce: each call cancels the pending publish and waits 48 ms again, so a burst of calls
     * within that window ends in a single publishSectionsIfChanged.
     */
    internal fun scheduleHomePublish(persist: Boolean) {
        homePublishJob?.cancel()
        homePublishJob = viewModelScope.launch {
            delay(48)
            publishSectionsIfChanged()
            if (persist) persistHomeSnapshot()
        }
    }

    /**
     * The order of additions below is the on-screen rail order. Server-driven mode skips all local
     * assembly.
     */
    private fun buildHomeSections(): List<HomeSection> {
        if (serverDrivenMode) return buildServerDrivenHomeSections()
        val sections = mutableListOf<HomeSection>()

        // Known stale identities are dropped before the visibility filter. The rail is added only
        // if at least one item survives, capped at 10.
        val validContinue = continueWatching.filterNot { ContentRepository.isKnownStaleIdentity(it) }
        homeVisibleContents(validContinue).take(HOME_SECTION_ITEMS).takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Continuar assistindo", it))
        }
        val validSaved = savedList.filterNot { ContentRepository.isKnownStaleIdentity(it) }
        homeVisibleContents(validSaved).take(HOME_SECTION_ITEMS).takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Favoritos", it))
        }
        // Only the hubs list is set, and the section is omitted when no hub is available.
        availableStreamingHubs().takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Streamings", streamingHubs = it))
        }

        // Games allow up to 40 items, unlike the 10 used by the other rails.
        homeVisibleContents(todayGamesCache).take(TODAY_GAMES_SECTION_ITEMS).takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Jogos de Hoje", it))
        }

        // Only launches, animes and doramas pass a cache as their initial preview. This lets those
        // rails appear before categories have loaded.
        addVirtualHomeRail("launches", launchesCache)?.let(sections::add)
        addVirtualHomeRail("launches-subtitled")?.let(sections::add)
        addVirtualHomeRail("animes", animesCache)?.let(sections::add)
        addVirtualHomeRail("dc")?.let(sections::add)
        addVirtualHomeRail("marvel")?.let(sections::add)
        addVirtualHomeRail("doramas", doramasCache)?.let(sections::add)
        // Gêneros curados logo após Doramas.
        HOME_GENRE_ORDER.forEach { key ->
            addVirtualHomeRail(key)?.let(sections::add)
        }
        return sections
    }

    /**
     * Returns null when the key has no spec, or when there are neither targets nor preview items.
     * For example, with categories still empty but a filled launchesCache, the rail is still shown
     * from the cache. Loaded contents replace the preview. The loading and failed flags apply only
     * when items are empty, so a rail with items never shows a spinner or an error.
     */
    private fun addVirtualHomeRail(key: String, initial: List<Content> = emptyList()): HomeSection? {
        val spec = virtualSpec(key) ?: return null
        val targets = resolveVirtualTargets(spec)
        val preview = homeVisibleContents(initial).take(10)
        if (targets.isEmpty() && preview.isEmpty()) return null
        val items = homeVisibleContents(virtualRailContents[key] ?: preview).take(10)
        return HomeSection(
            name = spec.title,
            contents = items,
            virtualKey = key,
            isLoading = items.isEmpty() && key in loadingVirtualRailKeys,
            loadFailed = items.isEmpty() && key in failedVirtualRailKeys
        )
    }

    private fun virtualSpec(key: String) = VIRTUAL_SPECS_BY_KEY[key]

    /**
     * Without categories no target can match, and the empty result makes callers hide or fail the
     * rail.
     */
    private fun resolveVirtualTargets(spec: VirtualRailSpec): List<VirtualCategoryTarget> {
        if (categories.isEmpty()) return emptyList()
        // Targets follow selector order, then category order within each selector. A selector
        // whose type does not normalize is skipped.
        return buildList {
            spec.selectors.forEach { selector ->
                val type = normalizeHomeCategoryType(selector.type) ?: return@forEach
                categories.asSequence()
                    .filter { category -> VirtualTargetFilter(this@HomeViewModel, type, selector)(category) }
                    .forEach { category ->
                        add(VirtualCategoryTarget(type, category.id, category.name))
                    }
            }
        }
            .distinctBy { "${it.type}:${it.categoryId}" }
    }

    /**
     * Acts only on the first tab. It is blocked only when the home-sections flag is explicitly
     * false, so a null value still passes.
     */
    fun onHomeSectionVisible(section: HomeSection) {
        if (selectedTab != 0 || _isHomeSections.value == false) return
        if (serverDrivenMode) {
            requestEmptyServerRail(section)
            return
        }

        // A virtual key takes priority. Only sections without one go on to the subcategory path.
        val virtualKey = section.virtualKey?.takeIf { it.isNotBlank() }
        if (virtualKey != null) {
            requestVirtualHomeRail(virtualKey)
            return
        }

        val categoryId = section.categoryId ?: return
        val categoryType = section.categoryType?.takeIf { it.isNotBlank() } ?: return
        val key = subcategoryKey(categoryType, categoryId)
        // A request already in flight is never duplicated.
        if (key in loadingSubcategoryKeys) return
        // elapsedRealtime is monotonic, so changes to the wall clock cannot make a cache look
        // fresh or stale.
        val now = SystemClock.elapsedRealtime()
        // Example: validated at 100,000 ms, now 350,000 gives 250,000 < 300,000, which is fresh.
        // At 400,001 it is stale. A missing timestamp always counts as stale.
        val cacheFresh = key in loadedSubcategoryKeys &&
            (subcategoryValidatedAtMs[key]?.let { now - it < SUBCATEGORY_TTL_MS } == true)
        if (cacheFresh) return

        val category = categories.firstOrNull {
            it.id == categoryId && normalizeHomeCategoryType(it.type) == normalizeHomeCategoryType(categoryType)
        } ?: Category(categoryId, section.name, categoryType)
        // A rail that was loaded before is reloaded with forceRefresh. A rail never loaded gets a
        // normal first request.
        enqueueSubcategory(category, forceRefresh = key in loadedSubcategoryKeys)
    }

    /**
     * Unlike subcategories, a loaded virtual rail has no TTL and is never requested again here.
     */
    private fun requestVirtualHomeRail(key: String) {
        if (selectedTab != 0 || drawerCategoryPending) return
        if (key in loadedVirtualRailKeys || key in loadingVirtualRailKeys) return
        val spec = virtualSpec(key) ?: return
        val targets = resolveVirtualTargets(spec)
        // No matching categories means the rail is marked failed at once, with no job started.
        if (targets.isEmpty()) {
            failedVirtualRailKeys.add(key)
            publishSectionsIfChanged()
            return
        }
        // Loading is set and the old failure cleared before publishing, so the rail switches to a
        // spinner right away.
        loadingVirtualRailKeys.add(key)
        failedVirtualRailKeys.remove(key)
        publishSectionsIfChanged()
        // Any leftover job for this key is cancelled before the new one is stored.
        virtualRailJobs.remove(key)?.cancel()
        virtualRailJobs[key] = viewModelScope.launch {
            try {
                val preview = loadVirtualHomePreview(targets)
                val safe = homeVisibleContents(preview).take(10)
                virtualRailContents[key] = safe
                loadedVirtualRailKeys.add(key)
                failedVirtualRailKeys.remove(key)
                // These three keys are mirrored into caches that serve as initial rail previews
                // and as drawer fallbacks.
                when (key) {
                    "animes" -> animesCache = safe
                    "doramas" -> doramasCache = safe
                    "launches" -> launchesCache = safe
                }
            } catch (e: CancellationException) {
                // Cancelled by category drawer or ViewModel teardown.
            } catch (e: Throwable) {
                // Any other error marks the rail failed. Because the key is not added to the
                // loaded set, a later visibility event can retry it.
                failedVirtualRailKeys.add(key)
            } finally {
                // Runs on success, failure and cancellation alike, so no path leaves the rail
                // spinning or its job registered.
                loadingVirtualRailKeys.remove(key)
                virtualRailJobs.remove(key)
                publishSectionsIfChanged()
            }
        }
    }

    /**
     * supervisorScope plus runCatching per target means one failing target just contributes an
     * empty list without cancelling its siblings. Results are concatenated in target order and
     * then capped. For example, targets returning 60, 60 and 10 items give only the first target's
     * 60. Types other than movie and series contribute nothing.
     */
    internal suspend fun loadVirtualHomePreview(targets: List<VirtualCategoryTarget>): List<Content> =
        supervisorScope {
            val sources = targets.map { target ->
                async {
                    runCatching {
                        when (target.type) {
                            "vod", "movie" -> repository.getCategoryPreview(
                                "vod",
                                target.categoryId,
                                target.categoryName,
                                VIRTUAL_PREVIEW_LIMIT
                            )
                            "series" -> repository.getCategoryPreview(
                                "series",
                                target.categoryId,
                                target.categoryName,
                                VIRTUAL_PREVIEW_LIMIT
                            )
                            else -> emptyList()
                        }
                    }.getOrDefault(emptyList())
                }
            }.awaitAll()
            sources.flatten().take(VIRTUAL_PREVIEW_LIMIT)
        }

    /**
     * Server section metadata is looked up first, by trimmed, lowercased key. The local spec
     * lookup below uses the key as given.
     */
    fun loadHomeVirtualCategory(key: String) {
        val normalizedKey = key.trim().lowercase(Locale.ROOT)
        serverHomeSectionMeta[normalizedKey]?.let { section ->
            drawerCategoryPending = true
            cancelHomeSubcategoryWork()
            cancelVirtualRailWork()
            loadDataJob?.cancel()
            loadDataJob = null
            startCategory(
                request = CategoryRequest(
                    categoryName = section.title,
                    virtualKey = normalizedKey,
                    serverSectionKey = normalizedKey
                ),
                initialPreview = sanitizeScreenContents(section.items).take(24)
            )
            return
        }
        val spec = virtualSpec(key) ?: return
        val targets = resolveVirtualTargets(spec)
        // With no targets nothing happens, and no flag or job is touched.
        if (targets.isEmpty()) return
        drawerCategoryPending = true
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        loadDataJob?.cancel()
        loadDataJob = null
        // Loaded rail contents take priority, then the matching cache. Other keys open with an
        // empty preview.
        val preview = virtualRailContents[key] ?: when (key) {
            "launches" -> launchesCache
            "animes" -> animesCache
            "doramas" -> doramasCache
            else -> emptyList()
        }
        startCategory(
            CategoryRequest(
                categoryName = spec.title,
                virtualKey = key,
                virtualTargets = targets
            ),
            homeVisibleContents(preview).take(24)
        )
    }

    /**
     * Server metadata wins over the local spec title. Null means neither knows the key.
     */
    fun virtualCategoryTitle(key: String): String? =
        serverHomeSectionMeta[key.trim().lowercase(Locale.ROOT)]?.title ?: virtualSpec(key)?.title

    /**
     * Jobs are snapshotted with toList before cancelling, so iteration is not disturbed if a job's
     * completion removes its own entry. Only the loading keys are cleared; the loaded and failed
     * sets are kept.
     */
    private fun cancelVirtualRailWork() {
        serverRailJobs.values.toList().forEach { it.cancel() }
        serverRailJobs.clear()
        virtualRailJobs.values.toList().forEach { it.cancel() }
        virtualRailJobs.clear()
        loadingVirtualRailKeys.clear()
    }

    private fun homeSubcategories(type: String): List<Category> {
        if (!panelCanonicalMode) {
            // Outside canonical mode, selection is left to HomeRailPolicy, passing 2 in recovery
            // mode and 4 otherwise.
            return HomeRailPolicy.select(categories, type, if (recoveryMode) RECOVERY_HOME_SUBCATEGORIES_PER_TYPE else LEGACY_HOME_SUBCATEGORIES_PER_TYPE)
        }

        // Posição de cada rail na ordem da Home.
        val railRank = homeRailOrder.withIndex().associate { it.value to it.index }
        // Example: homeRailOrder with series keys for ids 7 then 3 puts category 7 first, then 3.
        // Categories not in the order rank at Int.MAX_VALUE and follow, sorted by id.
        return categories
            .asSequence()
            .filter { normalizeHomeCategoryType(it.type) == type && shouldRenderCanonicalCategoryRail(it) }
            .distinctBy { it.id }
            .sortedWith(
                compareBy<Category> { railRank[subcategoryKey(type, it.id)] ?: Int.MAX_VALUE }
                    .thenBy { it.id }
            )
            .toList()
    }

    /**
     * Checks run on the normalized display name; any single match hides the rail.
     */
    internal fun shouldRenderCanonicalCategoryRail(category: Category): Boolean {
        if (!CategoryMenuPolicy.shouldShowOnHome(category)) return false
        val name = CategoryMenuPolicy.normalizeDisplayName(category.name)
        if (isHomeEventLabel(name)) return false
        if (name == "cinema") return false
        if (ContentVisibilityPolicy.is24HourCategoryLabel(category.name)) return false
        if (ContentVisibilityPolicy.isYoutube24hLabel(category.name)) return false
        if (name in GENERIC_CURATED_CATEGORY_NAMES) return false
        // Launches and top-10 categories are hidden only while their caches hold items. With an
        // empty cache they come back as ordinary rails.
        if (launchesCache.isNotEmpty() && (name.startsWith("lancamentos"))) return false
        if (top10Cache.isNotEmpty() && (name.startsWith("top 10") || name.startsWith("top10"))) return false
        return true
    }

    private fun buildSubcategorySection(category: Category): HomeSection {
        // An unnormalizable type becomes an empty string, which still forms a key.
        val type = normalizeHomeCategoryType(category.type).orEmpty()
        val key = subcategoryKey(type, category.id)
        // Sem estado conhecido, a rail aparece como carregando até ser validada ou falhar.
        val items = homeVisibleContents(subcategoryContents[key].orEmpty())
        return HomeSection(
            name = CategoryLabelFormatter.displayName(category.name),
            contents = items,
            categoryId = category.id,
            categoryType = type,
            isLoading = key in loadingSubcategoryKeys ||
                (key !in loadedSubcategoryKeys && key !in failedSubcategoryKeys),
            loadFailed = key in failedSubcategoryKeys
        )
    }

    /*
     * Keeps the home screen's rows filled: it loads subcategory rails through a single worker that
     * reads a bounded channel, refreshes and restores the "today's games" row, rebuilds the personal
     * sections, and fills server rails that arrived empty. Loading state lives in shared key sets and
     * timestamp maps read on `SystemClock.elapsedRealtime()` time. Failures set a 30-second retry
     * time, and a forced refresh within 5 minutes of a validation is skipped. Every path publishes
     * only while tab 0 is selected and no drawer category is pending. `pauseBackgroundWork` cancels
     * and nulls each job so that the guards on active jobs let the work start again later.
     */
    /**
     * Starts only when the section is keyed, empty, not already loading, past its retry time, and
     * still empty in `serverHomeSections`. The matching sections are flagged as loading and
     * published before the fetch, so the rail shows its loading state first.
     */
    private fun requestEmptyServerRail(section: HomeSection) {
        val key = section.serverSectionKey?.takeIf(String::isNotBlank) ?: return
        if (drawerCategoryPending || section.contents.isNotEmpty()) return
        if (serverRailJobs[key]?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        if (now < (serverRailRetryAtMs[key] ?: 0L)) return
        if (serverHomeSections.none { it.serverSectionKey == key && it.contents.isEmpty() }) return

        val updated = ArrayList<HomeSection>(serverHomeSections.size)
        for (current in serverHomeSections) {
            if (current.serverSectionKey == key) {
                updated.add(current.copy(isLoading = true, loadFailed = false))
            } else {
                updated.add(current)
            }
        }
        serverHomeSections = updated
        publishServerDrivenSections()
        // The job is started lazily so it is stored in `serverRailJobs` before its body runs,
        // because a start on the main dispatcher can run the body at once.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            runServerRailJob(key, coroutineContext.job)
        }
        serverRailJobs[key] = job
        job.start()
    }

    private fun enqueueSubcategory(
        category: Category,
        forceRefresh: Boolean = false
    ) {
        val type = normalizeHomeCategoryType(category.type) ?: return
        val key = subcategoryKey(type, category.id)
        // A key that is already loading is always skipped. A loaded key is skipped unless the
        // refresh is forced.
        if (!forceRefresh && key in loadedSubcategoryKeys || key in loadingSubcategoryKeys) return
        val now = SystemClock.elapsedRealtime()
        val validatedAt = subcategoryValidatedAtMs[key]
        // A forced refresh is dropped if the key was validated less than 5 minutes ago. For
        // example, a key validated at 1000000 ms and forced at 1200000 ms returns here, because
        // 200000 < 300000.
        if (
            forceRefresh &&
            validatedAt != null &&
            now - validatedAt < SUBCATEGORY_REVALIDATION_INTERVAL_MS
        ) {
            return
        }
        if (now < (subcategoryRetryAtMs[key] ?: 0L)) return

        // The key is marked as loading before `trySend`. If the send fails because the channel is
        // full (8 slots) or missing, the key is released at once so a later call can retry it.
        failedSubcategoryKeys.remove(key)
        loadingSubcategoryKeys.add(key)
        startSubcategoryWorker()
        if (
            subcategoryChannel?.trySend(
                SubcategoryLoadRequest(
                    category = category,
                    forceRefresh = forceRefresh
                )
            )?.isSuccess != true
        ) {
            loadingSubcategoryKeys.remove(key)
        }
    }

    /**
     * Creates a new 8-slot channel and worker only when no worker is active. Requests sent while
     * the worker runs go into its existing channel.
     */
    private fun startSubcategoryWorker() {
        if (subcategoryWorkerJob?.isActive == true) return
        val channel = Channel<SubcategoryLoadRequest>(capacity = SUBCATEGORY_QUEUE_CAPACITY)
        subcategoryChannel = channel
        subcategoryWorkerJob = viewModelScope.launch {
            subcategoryWorker(channel)
        }
    }

    internal suspend fun loadSubcategory(request: SubcategoryLoadRequest) {
        val category = request.category
        val type = normalizeHomeCategoryType(category.type) ?: return
        val key = subcategoryKey(type, category.id)
        try {
            // A fetch slower than 1200 ms gives null. It is then treated as a failure: the key is
            // marked failed and blocked for 30 s, so a timeout at 10000 ms allows a retry only
            // from 40000 ms.
            val result = withTimeoutOrNull(HOME_SUBCATEGORY_WALL_TIMEOUT_MS) {
                SubcategoryLoader(
                    model = this@HomeViewModel,
                    request = request,
                    type = type,
                    category = category
                ).load()
            } ?: run {
                failedSubcategoryKeys.add(key)
                subcategoryRetryAtMs[key] = SystemClock.elapsedRealtime() +
                    SUBCATEGORY_RETRY_DELAY_MS
                PerformanceTrace.event("home_subcategory_timeout", "key=$key")
                return
            }
            // Items are deduplicated and sanitized first and then capped at 10, so the cap counts
            // only usable items.
            val limited = sanitizeContents(result, deduplicate = true).take(SUBCATEGORY_PREVIEW_LIMIT)
            if (limited.isNotEmpty()) {
                subcategoryContents[key] = limited
                loadedSubcategoryKeys += key
                subcategoryValidatedAtMs[key] = SystemClock.elapsedRealtime()
                failedSubcategoryKeys.remove(key)
                subcategoryRetryAtMs.remove(key)
                scheduleSubcategoryPersist()
            } else if (request.forceRefresh) {
                subcategoryContents.remove(key)
                loadedSubcategoryKeys += key
                subcategoryValidatedAtMs[key] = SystemClock.elapsedRealtime()
                failedSubcategoryKeys.remove(key)
                subcategoryRetryAtMs.remove(key)
                scheduleSubcategoryPersist()
            } else {
                failedSubcategoryKeys.add(key)
                subcategoryRetryAtMs[key] = SystemClock.elapsedRealtime() +
                    SUBCATEGORY_RETRY_DELAY_MS
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failedSubcategoryKeys.add(key)
            subcategoryRetryAtMs[key] = SystemClock.elapsedRealtime() +
                SUBCATEGORY_RETRY_DELAY_MS
        } finally {
            // This runs on every outcome, including a timeout return and cancellation, so the key
            // never stays in the loading set.
            loadingSubcategoryKeys.remove(key)
            if (selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    private fun scheduleSubcategoryPersist() {
        // Any persist job that is still running is cancelled, so bursts of successful loads leave
        // only the newest persist job running.
        subcategoryPersistJob?.cancel()
        subcategoryPersistJob = viewModelScope.launch {
            persistSubcategoryCache()
        }
    }

    private fun scheduleTodayGamesRefresh(
        force: Boolean,
        delayMs: Long = TODAY_GAMES_AFTER_HOME_DELAY_MS
    ) {
        // Debounces today's-games refreshes. While a delay job is pending, later calls are
        // ignored, including forced ones. After the delay, the tab and drawer checks run again
        // because the state may have changed.
        if (selectedTab != 0 || drawerCategoryPending) return
        if (todayGamesDelayJob?.isActive == true) return
        todayGamesDelayJob = viewModelScope.launch {
            delay(delayMs.coerceAtLeast(0L))
            if (selectedTab != 0 || drawerCategoryPending) return@launch
            // Without force, the call stops if a fetch is already running or any cached games
            // exist. `refreshTodayGames` then adds its own time throttle.
            if (
                !force &&
                (todayGamesJob?.isActive == true || todayGamesCache.isNotEmpty())
            ) {
                return@launch
            }
            refreshTodayGames(force)
        }
    }

    internal fun refreshTodayGames(force: Boolean) {
        if (selectedTab != 0 || drawerCategoryPending) return
        if (todayGamesJob?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        // A non-forced refresh with a filled cache waits 180000 ms. For example, a refresh at
        // 100000 ms blocks non-forced calls until 280000 ms.
        if (
            !force &&
            todayGamesCache.isNotEmpty() &&
            now - lastTodayGamesRefreshAtMs < TODAY_GAMES_REFRESH_INTERVAL_MS
        ) {
            return
        }

        todayGamesJob = viewModelScope.launch {
            val contents = try {
                sanitizeContents(fetchTodayGames(), deduplicate = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return@launch
            } finally {
                // The field is cleared only if it still points at this coroutine, so a newer job
                // stored meanwhile is not lost.
                if (todayGamesJob === this.coroutineContext[Job]) {
                    todayGamesJob = null
                }
            }
            // Cancellation after the fetch has returned still prevents the cache update and
            // publish.
            if (!isActive) return@launch
            lastTodayGamesRefreshAtMs = SystemClock.elapsedRealtime()
            todayGamesCache = contents
            ApiClient.username?.let { persistTodayGames(it, contents) }
            // An empty result still replaces the cache and refresh time but does not trigger a
            // publish.
            if (contents.isNotEmpty() && selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    // Primeira renderização do "Jogos de hoje" a partir do endpoint cacheado,
    // em paralelo com refreshTodayGames().
    private fun restoreTodayGamesFirstFrame() {
        if (todayGamesCache.isNotEmpty()) return
        if (todayGamesRestoreJob?.isActive == true) return
        // Needs a non-null, non-blank `ApiClient.username`. Otherwise no first-frame restore is
        // attempted.
        val username = (
            ApiClient.username
                ?: return
            )
            .takeIf(String::isNotBlank)
            ?: return
        todayGamesRestoreJob = viewModelScope.launch {
            val contents = try {
                sanitizeContents(
                    withContext(Dispatchers.IO) { homeCacheStore.readTodayGames(username) },
                    deduplicate = true
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return@launch
            } finally {
                if (todayGamesRestoreJob === coroutineContext[Job]) {
                    todayGamesRestoreJob = null
                }
            }
            if (!isActive) return@launch
            // So publica se o canonical ainda nao populou (evita corrida perdida).
            if (todayGamesCache.isNotEmpty()) return@launch
            // An empty first-frame result leaves the cache empty, so the refresh path can still
            // fill it.
            if (contents.isEmpty()) return@launch
            todayGamesCache = contents
            if (selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    fun refreshPersonalSections() {
        if (selectedTab != 0 || drawerCategoryPending) return
        // Only one personal-sections job runs at a time. Callers that need fresh data must cancel
        // `personalJob` first, as `removeFromPersonalSection` does.
        if (personalJob?.isActive == true) return

        personalJob = viewModelScope.launch {
            val cachedSections = try {
                withContext(Dispatchers.IO) { loadPersonalSections() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return@launch
            }
            if (!isActive) return@launch
            // The cached sections are stored in continueWatching and savedList before
            // publishing. An exception while reading the cache leaves the previous sections in
            // place.
            continueWatching = cachedSections.first
            savedList = cachedSections.second
            if (selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    fun removeFromPersonalSection(sectionName: String, content: Content) {
        // Only the two exact section names map to a store. Any other name removes nothing and
        // skips the refresh.
        val removed = when (sectionName) {
            "Continuar assistindo" -> {
                watchProgressStore.remove(content)
                true
            }
            "Favoritos" -> {
                myListStore.remove(content)
                true
            }
            else -> false
        }
        if (!removed) return
        // The running job is cancelled and cleared so the active-job guard in
        // `refreshPersonalSections` does not block the rebuild after removal.
        personalJob?.cancel()
        personalJob = null
        refreshPersonalSections()
    }

    /**
     * Each job is cancelled and its field set to null, so the active-job checks elsewhere allow
     * new work after resuming. When `forPlayback` is true,
     * `ContentRepository.prioritizePlayback()` is called right after the personal job is stopped.
     */
    fun pauseBackgroundWork(forPlayback: Boolean = false) {
        missingCuratedJob?.cancel()
        missingCuratedJob = null
        personalJob?.cancel()
        personalJob = null
        // Prioridade ao playback.
        if (forPlayback) ContentRepository.prioritizePlayback()
        loadDataJob?.cancel()
        loadDataJob = null
        homePublishJob?.cancel()
        homePublishJob = null
        persistJob?.cancel()
        persistJob = null
        homeRecoveryJob?.cancel()
        homeRecoveryJob = null
        categoryPreviewJob?.cancel()
        categoryPreviewJob = null
        categoryFullJob?.cancel()
        liveEpgJob?.cancel()
        liveEpgJob = null
        todayGamesJob?.cancel()
        todayGamesJob = null
        todayGamesDelayJob?.cancel()
        todayGamesDelayJob = null
        todayGamesRestoreJob?.cancel()
        todayGamesRestoreJob = null
        categorySyncJob?.cancel()
        categorySyncJob = null
        coreSyncJob?.cancel()
        coreSyncJob = null
        periodicSyncJob?.cancel()
        periodicSyncJob = null
        categoryFullJob = null
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        featuredJob?.cancel()
        featuredJob = null
        fullCategoryLoading = false
        // A partly expanded category list is cut back to what the `LiveData` shows and marked not
        // fully loaded. For example, 120 loaded items with 40 visible, where the `LiveData` holds
        // those 40, become a list of 40 with a count of 40.
        if (fullCategoryContent.size > visibleCategoryCount) {
            fullCategoryContent = _categoryContent.value.orEmpty()
            visibleCategoryCount = fullCategoryContent.size
            fullCategoryLoaded = false
        }
    }

    /*
     * Drives a home screen: it picks content for a featured banner, loads anime and dorama rows in the
     * background, and opens categories with the fastest available first page. Shared flags
     * (`selectedTab`, `drawerCategoryPending`, `_isHomeSections`, `panelCanonicalMode`) decide whether
     * banner and curated work may run at all. `startCategory` cancels earlier category work and resets
     * paging state. It then uses an in-memory browse page if one exists, else a preview, else a full
     * load or a preview job. Results reach the UI through the LiveData fields, and the jobs run in
     * `viewModelScope`.
     */
    fun prepareForPlayback() {
        pauseBackgroundWork(forPlayback = true)
    }

    fun prepareForDetail() {
        pauseBackgroundWork(forPlayback = false)
        // Unlike playback, opening a detail screen also cancels the repository's catalog loads.
        ContentRepository.cancelCatalogLoads()
    }

    internal fun updateFeatured(contents: List<Content>) {
        // Runs only on tab 0 while home sections are shown and no drawer category is pending. Any
        // other screen state leaves the banner untouched.
        if (selectedTab != 0 || drawerCategoryPending || _isHomeSections.value == false) return
        // For example, 300 items are cut to 240, deduplicated, and filtered to on-demand editorial
        // items. The first 8 of those form `curated`, and up to 5 of them that have art become the
        // banner.
        val curated = ContentDeduplicator.deduplicate(homeVisibleContents(contents).take(FEATURED_SOURCE_LIMIT))
            .filter { isEditorialOnDemand(it) }
            .take(FEATURED_ARTWORK_CANDIDATES)
        val featured = curated.filter(::isEligibleForFeaturedBanner).take(FEATURED_LIMIT)
        // Publishes only a non-empty list that differs from the current one. An empty result keeps
        // the previous banner, and an equal list emits nothing.
        if (featured.isNotEmpty() && _featuredContent.value != featured) {
            _featuredContent.value = featured
        }
        // A null job and a finished job both allow a new fill. A running one is never duplicated.
        if (featured.size < FEATURED_LIMIT && featuredJob?.isActive != true) {
            featuredJob = viewModelScope.launch {
                refreshFeatured(featured, curated)
            }
        }
    }

    /**
     * Conteúdos sem arte dedicada (banner ou pôster) ficam de fora.
     */
    internal fun isEligibleForFeaturedBanner(content: Content): Boolean {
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



    internal fun scheduleMissingCurated() {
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
                if (curated.isNotEmpty()) animesCache += curated
            }
            if (doramasCache.isEmpty()) {
                val curated = loadCuratedContent(listOf("dorama", "drama", "dramas", "dramaq", "novela"), forceNetwork = recoveryMode)
                if (curated.isNotEmpty()) doramasCache += curated
            }
        }
    }

    internal suspend fun loadCuratedContent(
        keywords: List<String>,
        forceNetwork: Boolean = false
    ): List<Content> {
        if (categories.isEmpty()) {
            // Categories are fetched lazily on first use. A failure yields an empty list, which
            // makes this call return nothing.
            categories = fallbackOnFailure("curated_categories", emptyList()) { filterAdultCategories(repository.getHomeCategories()) }
        }
        // At most 3 matching categories are tried, in `curatedComparator` order.
        val curatedCategories = categories
            .asSequence()
            .filter { category -> matchesKeywords(category, keywords) }
            .sortedWith(curatedComparator())
            .take(MAX_CURATED_CATEGORIES)
            .toList()
        if (curatedCategories.isEmpty()) return emptyList()
        val results = ArrayList<Content>(CURATED_PREVIEW_LIMIT)
        for (category in curatedCategories) {
            val items = try {
                // "vod" and "movie" categories load 10 movies and "series" loads 10 series. Any
                // other type contributes nothing.
                when (category.type?.lowercase()) {
                    "vod", "movie" -> if (forceNetwork) repository.refreshHomeMovies(CURATED_PREVIEW_LIMIT, category.id) else repository.getHomeMovies(CURATED_PREVIEW_LIMIT, category.id)
                    "series" -> if (forceNetwork) repository.refreshHomeSeries(CURATED_PREVIEW_LIMIT, category.id) else repository.getHomeSeries(CURATED_PREVIEW_LIMIT, category.id)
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
            if (sanitizeContents(results, deduplicate = true).size >= CURATED_PREVIEW_LIMIT) break
        }
        return sanitizeContents(results, deduplicate = true)
    }

    /**
     * A category matches when its normalized display name contains one of the keywords, so
     * "Animes Dublados" matches ANIME_KEYWORDS ("anime").
     */
    private fun matchesKeywords(category: Category, keywords: List<String>): Boolean {
        val name = CategoryMenuPolicy.normalizeDisplayName(category.name)
        return keywords.any { name.contains(it) }
    }

    /**
     * The generic curated names (GENERIC_CURATED_CATEGORY_NAMES, e.g. "animes") come first, then
     * the rest by name.
     */
    private fun curatedComparator(): Comparator<Category> = HomeSubcategoriesNameComparator(
        compareBy { CategoryMenuPolicy.normalizeDisplayName(it.name) !in GENERIC_CURATED_CATEGORY_NAMES }
    )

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
                    topLevelType = item.topLevelType.orEmpty(),
                    categoryType = item.categoryType.orEmpty(),
                    categoryId = item.categoryId,
                    categoryName = item.categoryName,
                    keywords = item.curatedKeywords.orEmpty(),
                    limit = CATEGORY_PAGE_SIZE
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
            updateFeatured(initial.take(FEATURED_SOURCE_LIMIT))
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
                    request.categoryType.orEmpty(),
                    it,
                    limit = CATEGORY_PREVIEW_LIMIT
                )
            }
            // An empty cached preview falls back to the first 24 cached movies for "vod" or series
            // for "series". Other types get no preview.
            cachedPreview?.takeIf { it.isNotEmpty() } ?: when (request.topLevelType) {
                "vod" -> moviesCache.take(CATEGORY_PREVIEW_LIMIT)
                "series" -> seriesCache.take(CATEGORY_PREVIEW_LIMIT)
                else -> emptyList()
            }
        }

        // The preview is shown at once with loading cleared, and the full load still runs to
        // replace it.
        if (preview.isNotEmpty()) {
            val initialPreview = preview.take(CATEGORY_INITIAL_ITEMS)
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
            startCategoryStream(preview, request)
        }
    }

    /**
     * Holds the home screen's in-memory catalog caches and the state of one open category screen at a
     * time; each category opener cancels home work, builds a CategoryRequest and hands it to
     * startCategory, after which paging, full loads and live EPG enrichment key off
     * activeCategoryRequest.
     */
    /**
     * Picks one source by fixed precedence: today_games, then server section, then virtual
     * targets, then curated keywords, then id plus type, then the top-level type, and finally the
     * local caches; the first match wins.
     */
    internal suspend fun loadCategoryPreview(request: CategoryRequest): List<Content> {
        if (request.virtualKey == "today_games") {
            return repository.getTodayGames(40)
        }
        if (!request.serverSectionKey.isNullOrBlank()) {
            return repository.browseServerSectionPage(request.serverSectionKey, null, CATEGORY_PREVIEW_LIMIT).items
        }
        if (!request.virtualTargets.isNullOrEmpty()) {
            return loadVirtualHomePreview(request.virtualTargets)
        }
        if (request.curatedKeywords != null) {
            return loadCuratedContent(request.curatedKeywords)
        }
        if (request.categoryId != null && !request.categoryType.isNullOrBlank()) {
            return repository.getCategoryPreview(request.categoryType, request.categoryId, request.categoryName, CATEGORY_PREVIEW_LIMIT)
        }
        if (request.topLevelType == "live") {
            return repository.getHomeLive(CATEGORY_PREVIEW_LIMIT)
        }
        if (request.topLevelType == "vod") {
            return repository.getHomeMovies(CATEGORY_PREVIEW_LIMIT, null)
        }
        if (request.topLevelType == "series") {
            return repository.getHomeSeries(CATEGORY_PREVIEW_LIMIT, null)
        }
        // Sem fonte dedicada: filtra os caches de filmes e séries pela categoria pedida.
        return (moviesCache + seriesCache)
            .filter {
                val name = it.categoryName
                it.categoryId == request.categoryId ||
                    (name != null && name.equals(request.categoryName, ignoreCase = true))
            }
            .take(CATEGORY_PREVIEW_LIMIT)
    }

    internal fun startFullCategoryLoad(request: CategoryRequest) {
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

    internal fun scheduleLiveEpgEnrichment(
        request: CategoryRequest,
        visibleContents: List<Content>,
    ) {
        if (!isLiveRequest(request)) return

        // With the screen API gateway enabled, no client-side EPG lookup is scheduled.
        if (ScreenApiGateway.enabled) return

        // Takes at most LIVE_EPG_VISIBLE_BATCH (4) visible live channels that have a stream id
        // and no current or next program (a channel whose guide came back empty is answered from
        // the repository's EPG cache); with 10 such items only the first 4 are enriched.
        val topVisibleMissingEpg = visibleContents
            .asSequence()
            .filter { it.type == ContentType.LIVE && it.id > 0 }
            .filter { it.epgNowTitle.isNullOrBlank() && it.epgNextTitle.isNullOrBlank() }
            .take(LIVE_EPG_VISIBLE_BATCH)
            .toList()
        if (topVisibleMissingEpg.isEmpty()) return

        // Only one enrichment runs at a time; the check inside the launch drops the work if the
        // category changed before the coroutine started.
        liveEpgJob?.cancel()
        liveEpgJob = viewModelScope.launch {
            if (activeCategoryRequest != request) return@launch
            scheduleLiveEpgEnrichment(topVisibleMissingEpg, request)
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
        val moviesSnap = moviesCache.take(HOME_CACHE_SECTION_LIMIT)
        val seriesSnap = seriesCache.take(HOME_CACHE_SECTION_LIMIT)
        val animesSnap = animesCache.take(HOME_CACHE_SECTION_LIMIT)
        val doramasSnap = doramasCache.take(HOME_CACHE_SECTION_LIMIT)
        val categoriesSnap = categories

        // A newer snapshot cancels a pending write, so only the latest launched save runs to
        // completion.
        persistJob?.cancel()
        persistJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                persistHomeSnapshot(key, moviesSnap, seriesSnap, animesSnap, doramasSnap, categoriesSnap)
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
    internal fun sanitizeScreenContents(contents: List<Content>): List<Content> =
        CatalogDisplayDeduplicator.collapse(
            contents.filter { ContentRepository.isScreenApiVisible(it) },
        )

    /**
     * Drops known stale identities, then items not visible in the catalog, then collapses
     * duplicates for display.
     */
    internal fun sanitizeContents(contents: List<Content>, deduplicate: Boolean): List<Content> =
        CatalogDisplayDeduplicator.collapse(
            contents
                .filterNot { ContentRepository.isKnownStaleIdentity(it) }
                .filter { ContentRepository.isCatalogVisible(it) },
        )

    /*
     * Holds the home screen's state as private MutableLiveData fields, each exposed as read-only
     * LiveData so only this view model can publish values. Background work is tracked through nullable
     * Job handles, and onCleared cancels them all when the view model is destroyed. Small helpers
     * filter categories through CategoryMenuPolicy and turn category types into stable keys.
     */






    /**
     * Keeps only the categories the policy accepts, in their original order; an empty list gives
     * an empty list.
     */
    internal fun filterAdultCategories(contents: List<Category>): List<Category> {
        val policy = CategoryMenuPolicy
        return contents.filter { policy.shouldExposeCategory(it) }
    }

    internal fun isAdultCategory(name: String): Boolean {
        return CategoryMenuPolicy.isAdultLabel(name)
    }

    // Maps the known type aliases onto "vod" or "series"; anything else yields null.
    internal fun normalizeHomeCategoryType(type: String?): String? {
        // Trimming and lowercasing with Locale.ROOT keeps matching independent of the device
        // locale, so " Movie " gives "vod" and null input gives null.
        return when (type?.trim()?.lowercase(Locale.ROOT)) {
            "movies", "vod", "movie" -> "vod"
            "series", "serie" -> "series"
            else -> null
        }
    }

    /**
     * Known aliases collapse to one key, so ("Movies", 12) and ("movie", 12) both give "vod:12";
     * an unknown type falls back to its lowercased but untrimmed text, so ("Live", 5) gives
     * "live:5".
     */
    internal fun subcategoryKey(type: String, categoryId: Int): String {
        val normalized = normalizeHomeCategoryType(type) ?: type.lowercase(Locale.ROOT)
        return "$normalized:$categoryId"
    }

    /**
     * Cancels every tracked job before super.onCleared() so no coroutine keeps running after the
     * view model is gone; some handles are also reset to null.
     */
    override fun onCleared() {
        homePublishJob?.cancel()
        persistJob?.cancel()
        categoryPreviewJob?.cancel()
        categoryFullJob?.cancel()
        liveEpgJob?.cancel()
        liveEpgJob = null
        todayGamesJob?.cancel()
        todayGamesJob = null
        todayGamesDelayJob?.cancel()
        todayGamesDelayJob = null
        todayGamesRestoreJob?.cancel()
        todayGamesRestoreJob = null
        categorySyncJob?.cancel()
        coreSyncJob?.cancel()
        periodicSyncJob?.cancel()
        homeRecoveryJob?.cancel()
        featuredJob?.cancel()
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        super.onCleared()
    }

    private fun availableStreamingHubs(): List<StreamingHub> = STREAMING_HUBS

    fun resumeCategoryIfNeeded() {}

    internal data class CachedHomeCore(
        val movies: List<Content>,
        val series: List<Content>,
        val animes: List<Content>,
        val doramas: List<Content>
    )

    /**
     * Every field has a default, so callers set only the fields that apply to their kind of
     * request.
     */
    internal data class CategoryRequest(
        val topLevelType: String? = null,
        val categoryId: Int? = null,
        val categoryName: String = "",
        val categoryType: String? = null,
        val curatedKeywords: List<String>? = null,
        val virtualKey: String? = null,
        val virtualTargets: List<VirtualCategoryTarget>? = null,
        val serverSectionKey: String? = null
    )

    internal data class SubcategoryLoadRequest(
        val category: Category,
        val forceRefresh: Boolean
    )

    private data class VirtualRailSpec(
        val key: String,
        val title: String,
        val selectors: List<VirtualSelector>
    )

    /**
     * Names are kept in a Set, so duplicates passed to selector collapse; selector("vod", "A",
     * "A") holds just {"A"}.
     */
    internal data class VirtualSelector(
        val type: String,
        val exactNames: Set<String> = emptySet(),
        val excludedTokens: Set<String> = emptySet(),
        val prefixes: List<String> = emptyList()
    )

    /**
     * Values ending in MS are milliseconds; for example CATEGORY_SYNC_START_DELAY_MS is 20_000,
     * which is 20 seconds, and CORE_SYNC_START_DELAY_MS is 60_000, which is one minute.
     */
    companion object {
        private const val CATEGORY_PAGE_SIZE = 48
        private const val CATEGORY_PREVIEW_LIMIT = 24
        private const val CATEGORY_INITIAL_ITEMS = 24
        private const val CATEGORY_FIRST_PAINT_WALL_TIMEOUT_MS = 1_500L
        private const val CATEGORY_SYNC_START_DELAY_MS = 20_000L
        private const val CATEGORY_SYNC_COALESCE_WINDOW_MS = 60_000L
        private const val CORE_SYNC_START_DELAY_MS = 60_000L
        /**
         * 3 * 60 * 1000L works out to 180,000 ms, which is three minutes; the today-games refresh
         * interval below has the same value.
         */
        private const val HOME_PERIODIC_SYNC_INTERVAL_MS = 3 * 60 * 1000L
        private const val TODAY_GAMES_REFRESH_INTERVAL_MS = 3 * 60 * 1000L
        private const val TODAY_GAMES_AFTER_HOME_DELAY_MS = 700L
        private const val LIVE_EPG_START_DELAY_MS = 5_000L
        private const val HOME_CORE_WALL_TIMEOUT_MS = 1_800L
        private const val HOME_BOOTSTRAP_WALL_TIMEOUT_MS = 2_500L
        private const val HOME_VIRTUAL_RAIL_WALL_TIMEOUT_MS = 2_400L
        private const val HOME_V8_WALL_TIMEOUT_MS = 3_200L
        private const val HOME_SUBCATEGORY_WALL_TIMEOUT_MS = 1_200L
        private const val TODAY_GAMES_WALL_TIMEOUT_MS = 6_000L
        private const val SUBCATEGORY_PERSIST_DEBOUNCE_MS = 650L
        private const val SERVER_REVALIDATION_INTERVAL_MS = 60_000L
        private const val FAILED_REVALIDATION_RETRY_MS = 45_000L
        private const val SUBCATEGORY_REVALIDATION_INTERVAL_MS = 5 * 60 * 1000L
        private const val SERVER_HOME_REVALIDATE_AFTER_FIRST_FRAME_MS = 500L
        private const val CORE_BACKGROUND_BETWEEN_REQUESTS_MS = 1_200L
        private const val CORE_SECONDARY_RAIL_DELAY_MS = 180L
        private const val HOME_PUBLISH_DEBOUNCE_MS = 16L
        /**
         * A single attempt, with the matching retry delay array further down left empty.
         */
        private const val HOME_CORE_REQUEST_ATTEMPTS = 1
        private const val SUBCATEGORY_RETRY_DELAY_MS = 30_000L
        private const val SUBCATEGORY_WORKER_COUNT = 1
        private const val SUBCATEGORY_QUEUE_CAPACITY = 8
        private const val HOME_SECTION_ITEMS = 10
        private const val HOME_PREVIEW_LIMIT = 10
        private const val SUBCATEGORY_PREVIEW_LIMIT = 10
        private const val LEGACY_HOME_SUBCATEGORIES_PER_TYPE = 4
        private const val RECOVERY_HOME_SUBCATEGORIES_PER_TYPE = 2
        private const val HOME_CACHE_SECTION_LIMIT = 10
        private const val SMALL_DEDUPLICATION_LIMIT = 500
        private const val LIVE_EPG_VISIBLE_LIMIT = 4
        private const val TODAY_GAMES_SECTION_ITEMS = 40
        /**
         * Unlike its neighbours this constant is not private, so code outside the class can read
         * the section name.
         */
        const val TODAY_GAMES_SECTION_NAME = "Jogos de Hoje"
        private const val STREAMING_SECTION_NAME = "Streamings"
        private const val FEATURED_LIMIT = 5
        private const val FEATURED_ARTWORK_CANDIDATES = 8
        private const val FEATURED_SOURCE_LIMIT = 240
        private const val FEATURED_ENRICH_IDLE_DELAY_MS = 250L
        private const val CURATED_PREVIEW_LIMIT = 10
        private const val MAX_CURATED_CATEGORIES = 3
        private const val CURATED_IDLE_START_DELAY_MS = 500L
        private const val CURATED_BETWEEN_DELAY_MS = 2_000L
        private const val VIRTUAL_KEY_LAUNCHES = "launches"
        private const val VIRTUAL_KEY_LAUNCHES_SUBTITLED = "launches-subtitled"
        private const val VIRTUAL_KEY_ANIMES = "animes"
        private const val VIRTUAL_KEY_ACTION_ADVENTURE = "action-adventure"
        private const val VIRTUAL_KEY_COMEDY = "comedy"
        private const val VIRTUAL_KEY_SUSPENSE = "suspense-thriller-crime"
        private const val VIRTUAL_KEY_HORROR = "horror"
        private const val VIRTUAL_KEY_FICTION_FANTASY = "fiction-fantasy"
        private const val VIRTUAL_KEY_ANIMATION_FAMILY = "animation-family"
        private const val VIRTUAL_KEY_ROMANCE = "romance"
        private const val VIRTUAL_KEY_DOCUMENTARIES = "documentaries"
        private const val VIRTUAL_KEY_RELIGIOUS = "religious"
        private const val VIRTUAL_KEY_MARVEL = "marvel"
        private const val VIRTUAL_KEY_DC = "dc"
        private const val VIRTUAL_KEY_DORAMAS = "doramas"
        private const val VIRTUAL_KEY_TODAY_GAMES = "today_games"

        @Volatile internal var lastServerRevalidationAtMs: Long = 0L

        /**
         * Set when a forced network load starts, whether or not it succeeds, unlike
         * lastServerRevalidationAtMs.
         */
        @Volatile internal var lastServerRevalidationAttemptAtMs: Long = 0L

        /**
         * The three type strings here include live, while the selectors in the rail catalog use
         * only vod and series.
         */
        internal val HOME_CATEGORY_TYPES = setOf("vod", "series", "live")
        /**
         * A category whose normalized name is in this set never gets its own canonical rail (see
         * shouldRenderCanonicalCategoryRail).
         */
        internal val GENERIC_CURATED_CATEGORY_NAMES = setOf(
            "anime",
            "animes",
            "dorama",
            "doramas"
        )
        internal val ANIME_KEYWORDS = listOf("anime")
        internal val DORAMA_KEYWORDS = listOf("dorama", "drama coreano", "k-drama", "kdrama")
        /**
         * Matched as substrings of the lowercased category name in `isEditorialOnDemand`.
         */
        private val BLOCKED_EDITORIAL_TERMS = listOf(
            "ao vivo", "live", "youtube", "canal", "24h", "24 horas", "programas tv"
        )
        /**
         * Lists nine genre keys in a fixed sequence; launches, animes, marvel, dc, doramas and all
         * streaming keys are left out.
         */
        private val HOME_GENRE_ORDER = listOf(
            VIRTUAL_KEY_ACTION_ADVENTURE, VIRTUAL_KEY_COMEDY, VIRTUAL_KEY_SUSPENSE,
            VIRTUAL_KEY_HORROR, VIRTUAL_KEY_FICTION_FANTASY,
            VIRTUAL_KEY_ANIMATION_FAMILY, VIRTUAL_KEY_ROMANCE,
            VIRTUAL_KEY_DOCUMENTARIES, VIRTUAL_KEY_RELIGIOUS
        )

        /**
         * Turns the vararg names into a Set, so duplicate names collapse into one and their order
         * is not kept; for example selector("vod", "acao", "aventura") holds type vod with the set
         * {acao, aventura}.
         */
        /**
         * The tab labels in the index order selectTab maps (0 Home, 1 Ao Vivo, 2 Filmes, 3 Séries,
         * 4 Animes, 5 Doramas); with showSeries false "Séries" is left out.
         */
        private fun appHomeTabs(showSeries: Boolean): List<String> =
            listOf("Home", "Ao Vivo", "Filmes", "Séries", "Animes", "Doramas").filter { showSeries || it != "Séries" }

        private fun selector(type: String, vararg names: String): VirtualSelector {
            return VirtualSelector(type, names.toSet())
        }
        /**
         * Twenty-six specs: fifteen content rails followed by eleven streaming rails. A spec may
         * list several selectors to draw from both types; for example animes matches the name
         * animes under vod and also under series. Selector names are written without accents,
         * while the titles keep them.
         */
        private val VIRTUAL_HOME_SPECS = listOf(
            VirtualRailSpec(VIRTUAL_KEY_LAUNCHES, "Lançamentos", listOf(selector("vod", "lancamentos"))),
            VirtualRailSpec(VIRTUAL_KEY_LAUNCHES_SUBTITLED, "Lançamentos Legendados", listOf(selector("vod", "lancamentos legendados"))),
            VirtualRailSpec(VIRTUAL_KEY_ANIMES, "Animes", listOf(selector("vod", "animes"), selector("series", "animes"))),
            VirtualRailSpec(VIRTUAL_KEY_ACTION_ADVENTURE, "Ação & Aventura", listOf(selector("vod", "acao", "aventura"))),
            VirtualRailSpec(VIRTUAL_KEY_COMEDY, "Comédia", listOf(selector("vod", "comedia"))),
            VirtualRailSpec(VIRTUAL_KEY_SUSPENSE, "Suspense, Thriller & Crime", listOf(selector("vod", "suspense", "thriller", "crime"))),
            VirtualRailSpec(VIRTUAL_KEY_HORROR, "Terror", listOf(selector("vod", "terror"))),
            VirtualRailSpec(VIRTUAL_KEY_FICTION_FANTASY, "Ficção & Fantasia", listOf(selector("vod", "ficcao fantasia", "ficcao cientifica", "fantasia"))),
            VirtualRailSpec(VIRTUAL_KEY_ANIMATION_FAMILY, "Animação & Família", listOf(selector("vod", "animacao", "animacao infantil", "familia"), selector("series", "desenhos"))),
            VirtualRailSpec(VIRTUAL_KEY_ROMANCE, "Romance", listOf(selector("vod", "romance"))),
            VirtualRailSpec(VIRTUAL_KEY_DOCUMENTARIES, "Documentários", listOf(selector("vod", "documentarios"), selector("series", "documentarios"))),
            VirtualRailSpec(VIRTUAL_KEY_RELIGIOUS, "Religiosos", listOf(selector("vod", "religiosos"), selector("series", "religiosos"))),
            VirtualRailSpec(VIRTUAL_KEY_MARVEL, "Marvel", listOf(selector("vod", "marvel"))),
            VirtualRailSpec(VIRTUAL_KEY_DC, "DC", listOf(selector("vod", "dc"))),
            VirtualRailSpec(VIRTUAL_KEY_DORAMAS, "Doramas", listOf(selector("series", "dorama"))),
            VirtualRailSpec("streaming-netflix", "Netflix", listOf(selector("vod", "netflix"), selector("series", "netflix"))),
            VirtualRailSpec("streaming-prime-video", "Prime Video", listOf(selector("vod", "amazon prime video"), selector("series", "amazon prime video"))),
            VirtualRailSpec("streaming-hbo-max", "HBO Max", listOf(selector("vod", "hbo max"), selector("series", "hbo max"))),
            VirtualRailSpec("streaming-disney-plus", "Disney+", listOf(selector("vod", "disney+"), selector("series", "disney+"))),
            VirtualRailSpec("streaming-globoplay", "Globoplay", listOf(selector("vod", "globoplay"), selector("series", "globoplay"))),
            VirtualRailSpec("streaming-apple-tv", "Apple TV+", listOf(selector("vod", "appletv+"), selector("series", "appletv+"))),
            VirtualRailSpec("streaming-paramount-plus", "Paramount+", listOf(selector("vod", "paramount+"), selector("series", "paramount+"))),
            VirtualRailSpec("streaming-star-plus", "Star+", listOf(selector("vod", "star+"), selector("series", "star+"))),
            VirtualRailSpec("streaming-discovery-plus", "Discovery+", listOf(selector("vod", "discovery+"), selector("series", "discovery+"))),
            VirtualRailSpec("streaming-crunchyroll", "Crunchyroll", listOf(selector("vod", "crunchyroll"), selector("series", "crunchyroll"))),
            VirtualRailSpec("streaming-brasil-paralelo", "Brasil Paralelo", listOf(selector("vod", "brasil paralelo"), selector("series", "brasil paralelo")))
        )
        /**
         * Each spec lists selectors that are all applied, and their matches are combined. buildMap
         * keeps insertion order, so the genre specs come after the fixed ones.
         */
        private val VIRTUAL_SPECS_BY_KEY: Map<String, VirtualRailSpec> = buildMap {
            /*
             * associateBy keeps the last spec when two share a key. All 26 keys here are distinct, so
             * the map has 26 entries. VIRTUAL_KEY_TODAY_GAMES has no spec, so looking it up returns
             * null. The puts below then replace the specs they share a key with.
             */
            putAll(VIRTUAL_HOME_SPECS.associateBy { it.key })
            // Exact selectors come before prefix selectors, so their categories lead the target
            // list. A category hit by both kinds is kept once, because resolveVirtualTargets
            // dedupes on type and id.
            put(
                "launches",
                VirtualRailSpec(
                    key = "launches",
                    title = "Lançamentos",
                    selectors = listOf(
                        VirtualSelector("movie", exactNames = setOf("lancamentos 2026")),
                        VirtualSelector("series", exactNames = setOf("lancamentos 2026")),
                        VirtualSelector(
                            "movie",
                            prefixes = listOf("lancamentos"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        ),
                        VirtualSelector(
                            "series",
                            prefixes = listOf("lancamentos"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        )
                    )
                )
            )
            // Only prefix selectors here, so no exact name is required for a category to join this
            // rail.
            put(
                "launches-subtitled",
                VirtualRailSpec(
                    key = "launches-subtitled",
                    title = "Lançamentos Dublados",
                    selectors = listOf(
                        VirtualSelector(
                            "movie",
                            prefixes = listOf("lancamentos dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        ),
                        VirtualSelector(
                            "series",
                            prefixes = listOf("lancamentos dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        )
                    )
                )
            )
            // Series only; no movie category can feed this rail.
            put(
                "animes",
                VirtualRailSpec(
                    key = "animes",
                    title = "Animes",
                    selectors = listOf(
                        VirtualSelector(
                            "series",
                            exactNames = setOf("animes dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        ),
                        VirtualSelector(
                            "series",
                            prefixes = listOf("animes dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        )
                    )
                )
            )
            // Each content type accepts either the chronological list name or the bare brand name.
            put(
                "dc",
                VirtualRailSpec(
                    key = "dc",
                    title = "DC",
                    selectors = listOf(
                        VirtualSelector(
                            "movie",
                            exactNames = setOf("filmes dc em ordem cronologica", "dc")
                        ),
                        VirtualSelector(
                            "series",
                            exactNames = setOf("series dc em ordem cronologica", "dc")
                        )
                    )
                )
            )
            put(
                "marvel",
                VirtualRailSpec(
                    key = "marvel",
                    title = "Marvel",
                    selectors = listOf(
                        VirtualSelector(
                            "movie",
                            exactNames = setOf("filmes marvel em ordem cronologica", "marvel")
                        ),
                        VirtualSelector(
                            "series",
                            exactNames = setOf("series marvel em ordem cronologica", "marvel")
                        )
                    )
                )
            )
            put(
                "doramas",
                VirtualRailSpec(
                    key = "doramas",
                    title = "Doramas",
                    selectors = listOf(
                        VirtualSelector("series", exactNames = setOf("doramas")),
                        VirtualSelector("series", prefixes = listOf("doramas"))
                    )
                )
            )
            // Genre rails use a single canonical_category selector on their own key. The title
            // falls back to the raw key when the registry has no entry for it.
            HOME_GENRE_ORDER.forEach { key ->
                put(
                    key,
                    VirtualRailSpec(
                        key = key,
                        title = HomeGenreRegistry.byKey(key)?.title ?: key,
                        selectors = listOf(VirtualSelector("canonical_category", exactNames = setOf(key)))
                    )
                )
            }
        }
        /**
         * The first value of each hub matches one of the eleven streaming keys in the rail
         * catalog, one to one. The third value is a separate slug that does not always repeat that
         * key's suffix.
         */
        private val STREAMING_HUBS = listOf(
            StreamingHub("streaming-netflix", "Netflix", "netflix"),
            StreamingHub("streaming-prime-video", "Prime Video", "prime-video"),
            StreamingHub("streaming-hbo-max", "HBO Max", "max"),
            StreamingHub("streaming-disney-plus", "Disney+", "disney-plus"),
            StreamingHub("streaming-globoplay", "Globoplay", "globoplay"),
            StreamingHub("streaming-apple-tv", "Apple TV+", "apple-tv-plus"),
            StreamingHub("streaming-paramount-plus", "Paramount+", "paramount-plus"),
            StreamingHub("streaming-star-plus", "Star+", "star-plus"),
            StreamingHub("streaming-discovery-plus", "Discovery+", "discovery-plus"),
            StreamingHub("streaming-crunchyroll", "Crunchyroll", "crunchyroll"),
            StreamingHub("streaming-brasil-paralelo", "Brasil Paralelo", "brasil-paralelo")
        )
        private val HOME_CORE_RETRY_DELAYS_MS = longArrayOf(800L)
        internal val HOME_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 10_000L)

        /**
         * If the screen-API load runs past 2.5 seconds, it is abandoned and handled like a failed
         * payload.
         */
        private const val SCREEN_API_HOME_TIMEOUT_MS = 2_500L
        /**
         * Pause after the movie rail is published and before series loading begins.
         */
        private const val HOME_SECONDARY_FILL_DELAY_MS = 180L

        /**
         * Caps each target's fetch and also the merged preview; the rails themselves show only the
         * first 10 of these.
         */
        private const val VIRTUAL_PREVIEW_LIMIT = 60
        /**
         * Five minutes, i.e. 300,000 ms: a loaded subcategory rail that becomes visible again is
         * only re-requested once its last validation is older than this.
         */
        private const val SUBCATEGORY_TTL_MS = 5 * 60_000L

        // Number of items each loadMoreCategoryContent call adds to the visible category list.
        private const val CATEGORY_SCREEN_PAGE_SIZE = 48
        // Maximum number of visible live channels sent to one EPG enrichment job.
        private const val LIVE_EPG_VISIBLE_BATCH = 4
    }
}
