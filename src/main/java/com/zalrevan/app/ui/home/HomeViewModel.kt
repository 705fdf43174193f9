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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalrevan.app.data.BrowseCursor
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.HomeCacheStore
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.data.ServerDrivenHomeCacheStore
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.model.StreamingHub
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore

/**
 * The Application passed in reaches AndroidViewModel, so this view model can reach the application
 * context without holding an Activity.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each view model builds its own ContentRepository at construction, so two instances never
     * share this repository object.
     */
    private val repository = ContentRepository()
    /**
     * These stores, recoveryMode and fixedTabs have no initializer, so Kotlin requires each to be
     * assigned exactly once during construction before any other member reads it.
     */
    private val watchProgressStore: WatchProgressStore
    private val myListStore: MyListStore
    private val homeCacheStore: HomeCacheStore
    private val serverHomeCacheStore: ServerDrivenHomeCacheStore
    /**
     * Starts at -1, a value no list index can take, so it cannot be mistaken for the first tab.
     */
    private var selectedTab = -1
    private val recoveryMode: Boolean
    /**
     * Each pair keeps writes private and exposes only the LiveData view to observers; until a
     * first value is set, reading the value gives null.
     */
    private val _featuredContent = MutableLiveData<List<Content>>()
    val featuredContent: LiveData<List<Content>> = _featuredContent
    private val _sections = MutableLiveData<List<HomeSection>>()
    val sections: LiveData<List<HomeSection>> = _sections
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    private val _tabs = MutableLiveData<List<String>>()
    val tabsLive: LiveData<List<String>> = _tabs
    private val _isHomeSections = MutableLiveData<Boolean>()
    val isHomeSections: LiveData<Boolean> = _isHomeSections
    private val _categoryContent = MutableLiveData<List<Content>>()
    val categoryContent: LiveData<List<Content>> = _categoryContent
    private val _categoryError = MutableLiveData<String>()
    val categoryError: LiveData<String> = _categoryError
    /**
     * Each Job field holds the handle of one coroutine so it can be checked or cancelled later; it
     * stays null until a coroutine is assigned.
     */
    private var loadDataJob: Job? = null
    /**
     * The channel carries SubcategoryLoadRequest items to a consumer and stays null until created.
     */
    private var subcategoryChannel: Channel<SubcategoryLoadRequest>? = null
    private var subcategoryWorkerJob: Job? = null
    private var coreSyncJob: Job? = null
    private var categoryPreviewJob: Job? = null
    private var categoryFullJob: Job? = null
    private var categorySyncJob: Job? = null
    private var liveEpgJob: Job? = null
    private var missingCuratedJob: Job? = null
    private var personalJob: Job? = null
    private var featuredJob: Job? = null
    private var todayGamesDelayJob: Job? = null
    private var todayGamesRestoreJob: Job? = null
    private var persistJob: Job? = null
    private var subcategoryPersistJob: Job? = null
    private var periodicSyncJob: Job? = null
    private var todayGamesJob: Job? = null
    private var homePublishJob: Job? = null
    private var homeRecoveryJob: Job? = null
    private val fixedTabs: List<String>
    /**
     * Categories and each per-kind content list stay null until filled, which keeps "never loaded"
     * apart from "loaded but empty".
     */
    private var categories: List<Category>? = null
    private var moviesCache: List<Content>? = null
    private var seriesCache: List<Content>? = null
    private var launchesCache: List<Content>? = null
    private var top10Cache: List<Content>? = null
    private var todayGamesCache: List<Content>? = null
    private var animesCache: List<Content>? = null
    private var doramasCache: List<Content>? = null
    /**
     * A nullable ordering of rail keys; null means no order has been stored.
     */
    private var homeRailOrder: List<String>? = null
    private var serverDrivenMode = false
    private var panelCanonicalMode = false
    private var serverHomeSections: List<HomeSection>? = null
    /**
     * LinkedHashMap keeps insertion order, so iterating the section metadata gives keys in the
     * order they were put in, unlike the plain HashMaps around it.
     */
    private val serverHomeSectionMeta = LinkedHashMap<String, ScreenHomeV8Section>()
    private val serverRailJobs = HashMap<String, Job>()
    /**
     * Per-key timestamps in milliseconds, kept apart from the job map so a key can carry a retry
     * time without a running job.
     */
    private val serverRailRetryAtMs = HashMap<String, Long>()
    /**
     * Rail contents keyed by rail key, iterated in insertion order; the three sets below track the
     * loaded, failed and loading state of each key separately from the contents.
     */
    private val virtualRailContents = LinkedHashMap<String, List<Content>>()
    private val loadedVirtualRailKeys = HashSet<String>()
    private val failedVirtualRailKeys = HashSet<String>()
    private val loadingVirtualRailKeys = HashSet<String>()
    private val virtualRailJobs = HashMap<String, Job>()
    /**
     * Semaphore(2) gives two permits, so at most two coroutines hold it at once and a third
     * suspends in acquire until a permit is released.
     */
    private val virtualRailSemaphore = Semaphore(2)
    /**
     * Subcategory state mirrors the virtual-rail state: ordered contents, three status sets, and
     * two per-key millisecond timestamps for retry and validation.
     */
    private val subcategoryContents = LinkedHashMap<String, List<Content>>()
    private val loadedSubcategoryKeys = HashSet<String>()
    private val failedSubcategoryKeys = HashSet<String>()
    private val loadingSubcategoryKeys = HashSet<String>()
    private val subcategoryRetryAtMs = HashMap<String, Long>()
    private val subcategoryValidatedAtMs = HashMap<String, Long>()
    /**
     * Personal lists stay null until filled, which keeps "not yet read" apart from an empty list.
     */
    private var continueWatching: List<Content>? = null
    private var savedList: List<Content>? = null
    /**
     * Plain flags and counters owned by this instance; visibleCategoryCount starts at zero and
     * lastTodayGamesRefreshAtMs at 0L, an epoch value earlier than any real timestamp.
     */
    private var restoringCachedHome = false
    private var visibleCategoryCount = 0
    private var fullCategoryLoading = false
    private var fullCategoryLoaded = false
    private var fullCategoryContent: List<Content>? = null
    /**
     * The active category request and browse cursor are nullable; null means no request or cursor
     * is set.
     */
    private var activeCategoryRequest: CategoryRequest? = null
    private var browseCursor: BrowseCursor? = null
    private var lastTodayGamesRefreshAtMs = 0L
    private var homeRecoveryAttempts = 0
    private var drawerCategoryPending = false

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

        @Volatile
        private var lastServerRevalidationAtMs = 0L

        @Volatile
        private var lastServerRevalidationAttemptAtMs = 0L

        /**
         * The three type strings here include live, while the selectors in the rail catalog use
         * only vod and series.
         */
        private val HOME_CATEGORY_TYPES = setOf("vod", "series", "live")
        /**
         * Every entry in these lists is lowercase, the same case as the selector names in the rail
         * catalog.
         */
        private val GENERIC_CURATED_CATEGORY_NAMES = setOf("anime", "animes", "dorama", "doramas")
        private val ANIME_KEYWORDS = listOf("anime")
        private val DORAMA_KEYWORDS = listOf("dorama", "drama coreano", "k-drama", "kdrama")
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
         * associateBy keeps the last spec when two share a key. All 26 keys here are distinct, so
         * the map has 26 entries. VIRTUAL_KEY_TODAY_GAMES has no spec, so looking it up returns
         * null.
         */
        private val VIRTUAL_SPECS_BY_KEY = VIRTUAL_HOME_SPECS.associateBy { it.key }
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
        private val HOME_CORE_RETRY_DELAYS_MS = longArrayOf()
        /**
         * Three delays in rising order, 10 s, 30 s and 60 s, which add up to 100 seconds when run
         * back to back.
         */
        private val HOME_RECOVERY_DELAYS_MS = longArrayOf(10_000L, 30_000L, 60_000L)
    }

}
