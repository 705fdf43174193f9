/*
 * Handles sign-in, account refresh and live EPG lookups against the catalog service, and keeps in
 * its companion object the caches, locks and tuning limits that every instance shares.
 * authenticate first computes the account key of the stored credentials and then validates the new
 * ones, trying ScreenApiGateway before the api client. Only after that check does it save the
 * credentials and the account, and it clears caches only when the account key changed.
 * enrichLiveEpg runs getLiveEpg calls in parallel under a supervisor scope, so one failed lookup
 * doesn't cancel the others. All caches live in the companion object, so a new ContentRepository
 * sees the same cached state as any other instance.
 */
package com.zalrevan.app.data

import com.google.gson.Gson
import com.zalrevan.app.ZalrevanApplication
import com.zalrevan.app.data.tmdb.TmdbMetadataRepository
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.LiveEpgSnapshot
import com.zalrevan.app.model.XtreamSeriesInfo
import com.zalrevan.app.model.XtreamUserInfo
import com.zalrevan.app.model.XtreamVodInfoResponse
import com.zalrevan.app.util.PerformanceTrace
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

/**
 * Each instance holds only an api client, a TMDB metadata repository and a Gson parser, and all
 * mutable state sits in the companion object below.
 */
class ContentRepository {
    internal val api = ApiClient.service
    private val tmdb = TmdbMetadataRepository()
    internal val gson = Gson()

    /**
     * Throws IllegalArgumentException when no user info comes back, when auth is not 1 or when
     * status is not "Active" (compared ignoring case). ApiClient is written only after that check,
     * so a failed sign-in leaves the old credentials in place.
     */
    suspend fun authenticate(username: String, password: String) {
        // Account key of the credentials stored before this sign-in, if any.
        val previousAccountKey = ApiClient.username?.takeIf { it.isNotBlank() }?.let { savedUsername ->
            ApiClient.password?.takeIf { it.isNotBlank() }?.let { savedPassword ->
                LocalCatalogStore.accountKey("https://portal.example/", savedUsername, savedPassword)
            }
        }
        // A null gateway response is the only case that falls back to api.authenticate, whose
        // userInfo may itself be null.
        val screenResponse = ScreenApiGateway.authenticate(username, password)
        val userInfo: XtreamUserInfo? = if (screenResponse != null) {
            screenResponse.toXtreamUserInfo()
        } else {
            api.authenticate(username, password).userInfo
        }
        if (userInfo == null || userInfo.auth != 1 || !userInfo.status.equals("Active", ignoreCase = true)) {
            throw IllegalArgumentException("Usuário, senha ou assinatura inválida")
        }
        // Built with the same base string as previousAccountKey, so identical credentials produce
        // equal keys.
        val accountKey = LocalCatalogStore.accountKey("https://portal.example/", username, password)
        ApiClient.username = username
        ApiClient.password = password
        AccountStore(ZalrevanApplication.instance).save(username, userInfo)
        // Example: signing in again with the stored username and password gives equal keys, so the
        // cache is kept and only a trace event is logged. A different user, a different password
        // or having no stored credentials clears it.
        if (previousAccountKey != null && previousAccountKey == accountKey) {
            PerformanceTrace.event("auth_same_account_cache_preserved")
        } else {
            clearCache()
        }
    }

    /**
     * Succeeds only if credentials() returns without throwing; the returned pair is discarded.
     */
    suspend fun ensureAuthenticated() {
        credentials()
    }

    /**
     * Unlike authenticate, this always calls the api client directly and checks only auth == 1,
     * not status. The snapshot returned is whatever AccountStore.save produces.
     */
    suspend fun refreshAccountSnapshot(): AccountSnapshot {
        val (username, password) = credentials()
        val userInfo = api.authenticate(username, password).userInfo
        if (userInfo == null || userInfo.auth != 1) {
            throw IllegalStateException("Sessão inválida")
        }
        return AccountStore(ZalrevanApplication.instance).save(username, userInfo)
    }

    /**
     * Only the first `limit` items with a positive streamId are looked up. For example, 30
     * channels with the default limit of 24 trigger 24 fetches, and the other six come back
     * unchanged. The output keeps the input order and length.
     */
    suspend fun enrichLiveEpg(contents: List<Content>, limit: Int = 24): List<Content> = supervisorScope {
        // Fetch EPG data for at most `limit` channels concurrently; failures leave the item unchanged.
        val targets = contents.asSequence()
            .filter { it.streamId > 0 }
            .take(limit)
            .toList()
        // runCatching turns each exception into a null snapshot instead of failing the scope.
        // toMap keeps one entry per streamId, so items sharing an id all receive the same
        // snapshot.
        val snapshots = targets.map { content ->
            async { content.streamId to runCatching { getLiveEpg(content.streamId) }.getOrNull() }
        }.awaitAll().toMap()
        // Items with no entry or a null snapshot keep their existing liveEpg.
        contents.map { content ->
            snapshots[content.streamId]?.let { snapshot -> content.copy(liveEpg = snapshot) } ?: content
        }
    }

    /**
     * A non-positive id returns null without calling getLiveEpg.
     */
    suspend fun getLiveEpgSnapshot(streamId: Int): LiveEpgSnapshot? {
        if (streamId > 0) {
            return getLiveEpg(streamId)
        }
        return null
    }

    /**
     * Process-wide state shared by all repository instances: limits, text-normalising patterns,
     * JSON key sets, caches and locks.
     */
    companion object {
        private const val PREVIEW_SCAN_MULTIPLIER = 6
        private const val CATEGORY_PREVIEW_SCAN_MULTIPLIER = 3
        private const val MIN_PARENT_CHILD_PREVIEW = 12
        private const val TOP_LEVEL_SUPPLEMENT_CONCURRENCY = 1
        private const val PARENT_CATEGORY_CONCURRENCY = 1
        private const val TOP_LEVEL_SUPPLEMENT_PER_CATEGORY = 72
        private const val MAX_TOP_LEVEL_PREVIEW_SCAN = 360
        private const val MAX_CATEGORY_PREVIEW_SCAN = 720
        private const val MAX_PREVIEW_ITEMS_PER_ENTRY = 200
        /**
         * 2 × 1024 × 1024 = 2,097,152 bytes.
         */
        private const val MAX_SAFE_TYPED_BODY_BYTES = 2L * 1024L * 1024L
        private const val MAX_SAFE_CATEGORY_BODY_BYTES = 2L * 1024L * 1024L
        /**
         * 32 × 1024 = 32,768 characters.
         */
        private const val MAX_CATEGORY_JSON_CHARS = 32 * 1024
        private const val MAX_CATEGORY_JSON_DEPTH = 8
        private const val MAX_CATEGORY_ITEMS = 10_000
        private const val MAX_PERSISTED_CATEGORY_ITEMS = 10_000
        private const val PARSER_CANCELLATION_INTERVAL = 128
        private const val MAX_CONTENT_TITLE_CHARS = 240
        private const val MAX_CONTENT_URL_CHARS = 4096
        private const val MAX_CONTENT_CATEGORY_CHARS = 180
        private const val MAX_CONTENT_GENRES = 24
        private const val MAX_CONTENT_GENRE_CHARS = 120
        private const val MAX_CONTENT_DESCRIPTION_CHARS = 6_000
        private const val MAX_CONTENT_CATEGORY_IDS = 64
        private const val MAX_IN_MEMORY_CATALOG_ITEMS = 40_000
        private const val STREAMING_INITIAL_CAPACITY = 512
        private const val SEARCH_RAW_CANDIDATE_LIMIT = 2_400
        private const val SEARCH_UNRESOLVED_VERIFY_LIMIT = 96
        private const val SEARCH_CATEGORY_VERIFY_CONCURRENCY = 3
        private const val SEARCH_CATEGORY_ENDPOINT_MATCH_LIMIT = 160
        private const val SEARCH_CATEGORY_SCAN_CONCURRENCY = 2
        private const val CATEGORY_SEQUENTIAL_RETRY_GAP_MS = 220L
        /**
         * Int.MAX_VALUE, so any comparison against this limit never cuts a stage short.
         */
        private const val SEARCH_STAGE_MATCH_LIMIT = Int.MAX_VALUE
        private const val SEARCH_INDEX_PLAYBACK_RETRY_MS = 1_500L
        private const val HOME_RAIL_PREVIEW_TIME_BUDGET_MS = 450L
        private const val CATEGORY_PREVIEW_TIME_BUDGET_MS = 900L
        private const val MAX_BACKDROP_CACHE_ITEMS = 64
        private const val MAX_BACKDROP_MISSES = 96
        private const val MAX_VOD_INFO_CACHE_ITEMS = 48
        private const val MAX_SERIES_INFO_CACHE_ITEMS = 32
        private const val MAX_CONTENT_CACHE_ENTRIES = 3
        private const val MAX_PREVIEW_CACHE_ENTRIES = 36
        private const val SEARCH_INDEX_DEFER_MS = 30_000L
        private const val CATEGORY_NAME_COMPATIBILITY_MIN = 50
        private const val CATEGORY_ENDPOINT_COMPARISON_SAMPLE = 16
        private const val CATALOG_WRITE_IDLE_MS = 750L
        private const val CATALOG_IDLE_POLL_MS = 250L
        private const val CATALOG_WRITE_SETTLE_MS = 750L
        private const val HOME_CATEGORY_MAX_DIRECT_IDS = 2
        private const val CATEGORY_CACHE_VALIDATION_SAMPLE = 24
        private const val CATEGORY_ENDPOINT_MIN_COMPARISON = 6
        private const val CATEGORY_ENDPOINT_OVERLAP_RATIO = 0.90
        private const val CATEGORY_ENDPOINT_ORDERED_MATCH_RATIO = 0.75
        private const val CATEGORY_COUNT_TOLERANCE_RATIO = 0.35
        private const val MAX_EPG_CACHE_ITEMS = 180
        /**
         * 5 × 60 × 1,000 = 300,000 ms, i.e. five minutes.
         */
        private const val EPG_CACHE_TTL_MS = 5 * 60 * 1_000L
        /**
         * 60,000 ms, one minute.
         */
        private const val EPG_FAILURE_TTL_MS = 60 * 1_000L
        private const val EPG_MAX_PROGRAMS = 6
        private const val EPG_MAX_TITLE_CHARS = 180
        /**
         * 15 × 60 × 1,000 = 900,000 ms, fifteen minutes.
         */
        private const val CATALOG_CACHE_MAX_AGE_MS = 15 * 60 * 1_000L
        /**
         * Matches every run of characters that are not lowercase ASCII letters or digits, so text
         * must be lowercased first or its capitals are stripped as well.
         */
        private val SEARCH_NON_ALPHANUMERIC = Regex("[^a-z0-9]+")
        /**
         * Matches combining marks, which are the accents left as separate code points after
         * Unicode decomposition; removing them turns "é" into "e".
         */
        private val SEARCH_COMBINING_MARKS = Regex("\\p{M}+")
        /**
         * The word boundaries keep tokens such as "hd" from matching inside longer words.
         * "full\s*hd" and "dual\s*audio" absorb optional spacing, so "full hd" is matched as one
         * token.
         */
        private val SEARCH_TECHNICAL_TITLE_TOKENS = Regex(
            pattern = "\\b(?:4k|uhd|fhd|full\\s*hd|hd|hdr|1080p|720p|480p|dublado|legendado|dual\\s*audio|multi\\s*audio|bluray|blu\\s*ray|web\\s*rip|webrip)\\b"
        )
        private val SEARCH_MULTIPLE_SPACES = Regex("\\s+")
        /**
         * All entries are lowercase and unaccented, so they only match names that have already
         * been normalised.
         */
        internal val CATEGORY_NAME_STOPWORDS = setOf(
            "filme",
            "movie",
            "serie",
            "canal",
            "channel",
            "conteudo",
            "content",
            "colecao",
            "collection",
            "catalogo",
            "catalog",
            "vivo"
        )
        internal val CATEGORY_OBJECT_ID_JSON_KEYS = setOf(
            "id",
            "categoryid",
            "category_id",
            "groupid",
            "group_id",
            "catid",
            "cat_id"
        )
        /**
         * Adds list-valued keys to the single-id keys of CATEGORY_OBJECT_ID_JSON_KEYS; every entry
         * is lowercase.
         */
        private val CATEGORY_ID_JSON_KEYS = CATEGORY_OBJECT_ID_JSON_KEYS + setOf(
            "categoryids",
            "category_ids",
            "categorylist",
            "category_list",
            "category_id_list",
            "groupids",
            "group_ids"
        )
        internal val CATEGORY_NAME_JSON_KEYS = setOf(
            "name",
            "title",
            "categoryname",
            "category_name",
            "categorytitle",
            "category_title",
            "groupname",
            "group_name",
            "grouptitle",
            "group_title"
        )
        /**
         * Lowercase field names for objects that may wrap the real category list.
         */
        internal val CATEGORY_WRAPPER_FIELDS = setOf(
            "data",
            "items",
            "item",
            "categories",
            "category",
            "results",
            "result",
            "response",
            "payload",
            "list",
            "records",
            "rows",
            "entries",
            "groups",
            "collections",
            "catalog",
            "catalogue",
            "content",
            "contents",
            "all"
        )
        /**
         * Like CATEGORY_WRAPPER_FIELDS, but it also names stream-specific containers such as
         * "live_streams" and "vod_streams".
         */
        internal val STREAM_WRAPPER_FIELDS = setOf(
            "data",
            "items",
            "streams",
            "channels",
            "movies",
            "vods",
            "series",
            "results",
            "result",
            "response",
            "payload",
            "list",
            "records",
            "rows",
            "entries",
            "groups",
            "collections",
            "catalog",
            "catalogue",
            "content",
            "contents",
            "all",
            "live_streams",
            "vod_streams",
            "series_streams"
        )

        /**
         * Contains plain fragments, including "+18" and "18+", which mix symbols with digits.
         */
        private val adultKeywords = listOf("adult", "adulto", "xxx", "+18", "18+", "porn", "erotic", "erotico", "hentai")
        private val LIVE_STREAM_TYPES = setOf("live", "created_live", "radio_stream", "live_stream")
        /**
         * Matches episode codes such as "s01e05" or "s1 e12" in any case, with up to two season
         * digits and three episode digits.
         */
        private val technicalEpisodeSuffix = Regex("\\bs\\d{1,2}\\s*e\\d{1,3}\\b", RegexOption.IGNORE_CASE)
        /**
         * Matches non-empty strings made only of zeros and colons, such as "0", "0:" or
         * "00:00:00"; it needs at least one zero.
         */
        private val zeroDuration = Regex("^(?:0+:?)+0*$")

        /**
         * Keyed by a string paired with a category id.
         */
        private val categoryNames = ConcurrentHashMap<Pair<String, Int>, String>()
        private val categoryIdsByNormalizedName = ConcurrentHashMap<String, Map<String, Set<Int>>>()
        private val observedCategoryMemberships = ConcurrentHashMap<String, Set<Int>>()
        private val visibleCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val blockedCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val adultCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val hardBlockedCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        internal val contentCache = ConcurrentHashMap<String, List<Content>>()
        internal val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
        /**
         * LruCache evicts the least recently used entry once MAX_BACKDROP_CACHE_ITEMS (64) entries
         * are held.
         */
        private val movieBackdropCache = android.util.LruCache<Int, String>(MAX_BACKDROP_CACHE_ITEMS)
        private val movieBackdropMisses = LinkedHashSet<Int>()
        /**
         * Holds at most 48 VOD info responses and 32 series info responses, with
         * least-recently-used eviction.
         */
        private val vodInfoCache = android.util.LruCache<Int, XtreamVodInfoResponse>(48)
        private val seriesInfoCache = android.util.LruCache<Int, XtreamSeriesInfo>(32)
        /**
         * At most MAX_EPG_CACHE_ITEMS (180) streams, with least-recently-used eviction.
         */
        private val epgCache = android.util.LruCache<Int, CachedEpg>(MAX_EPG_CACHE_ITEMS)
        private val epgMutexes = ConcurrentHashMap<Int, Mutex>()
        /**
         * At most three holders of this semaphore can run at the same time.
         */
        private val epgSemaphore = Semaphore(3)
        private val vodInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        private val seriesInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        /**
         * A concurrent set backed by ConcurrentHashMap, so it can be read and written from several
         * coroutines without extra locking.
         */
        private val staleContentIdentities = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        /**
         * AtomicLong lets threads increment and compare this counter without holding
         * categoriesMutex.
         */
        private val categoriesGeneration = AtomicLong(0L)
        private val categoryRefreshAtMs = ConcurrentHashMap<String, Long>()

        @Volatile
        internal var categoriesCache: List<Category>? = null
        private val categoriesMutex = Mutex()
        /**
         * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
         * Dispatchers.IO runs them on the blocking-I/O pool.
         */
        private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        internal val catalogWriteMutex = Mutex()
        private val activeCatalogLoads = AtomicInteger(0)
        private val lastCatalogActivityAtMs = AtomicLong(0L)
        internal val pendingCatalogWrites = ConcurrentHashMap<String, Job>()
        internal val localSearchIndexJobs = ConcurrentHashMap<String, Job>()
        /**
         * Lazy, so ZalrevanApplication.instance is first read when the store is first used, not when
         * the class loads.
         */
        private val catalogStore: CatalogCacheStore by lazy {
            CatalogCacheStore(ZalrevanApplication.instance)
        }
        private val localCatalog: LocalCatalogStore by lazy { LocalCatalogStore.getInstance(ZalrevanApplication.instance) }
        private val localRefreshAttempts = ConcurrentHashMap<String, Long>()
        /**
         * MutableStateFlow emits only when the value changes, so collectors see each new revision
         * number once.
         */
        internal val localRevision = MutableStateFlow(0L)
        internal val navigationPages = NavigationPageCache<BrowseKey, BrowsePage>(16, 300_000L)
        internal val canonicalRequests = ConcurrentHashMap<String, kotlinx.coroutines.Deferred<List<Content>>>()
        private var warmJob: Job? = null
        @Volatile private var playbackPriorityUntilMs = 0L
        /**
         * One permit, so only one holder at a time can proceed past this semaphore.
         */
        internal val catalogLoadSlots = Semaphore(1)
        internal val preparedIndexes = ConcurrentHashMap<String, PreparedCatalog>()
        internal val indexMutexes = ConcurrentHashMap<String, Mutex>()
        internal val canonicalLoadedAtMs = ConcurrentHashMap<String, Long>()
    }
}
