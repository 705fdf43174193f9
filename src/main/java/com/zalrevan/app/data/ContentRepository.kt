/*
 * Handles sign-in, account refresh and live EPG lookups against the catalog service, and keeps in
 * its companion object the caches, locks and tuning limits that every instance shares.
 * authenticate first computes the account key of the stored credentials and then validates the new
 * ones, trying ScreenApiGateway before the api client. Only after that check does it save the
 * credentials and the account, and it clears caches only when the account key changed.
 * enrichLiveEpg runs getLiveEpg calls in parallel under a supervisor scope, so one failed lookup
 * doesn't cancel the others. All caches live in the companion object, so a new ContentRepository
 * sees the same cached state as any other instance.
 * The sections after these, each opening with its own comment, hold the home rails, browse and
 * hub pages, search, categories, canonical catalogs, details, episodes and the provider parsers.
 */
package com.zalrevan.app.data

import android.content.ComponentCallbacks2
import android.content.Context
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import android.util.LruCache
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.zalrevan.app.ZalrevanApplication
import com.zalrevan.app.data.HubSectionRoutes.Destination
import com.zalrevan.app.data.tmdb.TmdbMetadataRepository
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Episode
import com.zalrevan.app.model.LiveEpgSnapshot
import com.zalrevan.app.model.Season
import com.zalrevan.app.model.XtreamCategory
import com.zalrevan.app.model.XtreamEpisode
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamSeriesInfo
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.model.XtreamUserInfo
import com.zalrevan.app.model.XtreamVodInfoResponse
import com.zalrevan.app.util.ArtworkPreloader
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.CatalogTextIndex
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.ContentDeduplicator
import com.zalrevan.app.util.ContentVisibilityPolicy
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.PerformanceTrace
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

/**
 * Each instance holds only an api client, a TMDB metadata repository and a Gson parser, and all
 * mutable state sits in the companion object below. Every caller writes ContentRepository(), so
 * the browse gateway is optional: without one, browsePage answers from its page cache or with an
 * empty page.
 */
class ContentRepository(
    private val localCatalog: LocalCatalogGateway? = null
) {
    /**
     * Every request in this class goes through this one service instance; username and password
     * are fetched separately on each search or verification call.
     */
    internal val api = ApiClient.service
    /**
     * One TMDB repository per instance, shared by the screen-API path and the provider path.
     */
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
            .filter { it.id > 0 }
            .take(limit)
            .toList()
        // runCatching turns each exception into a null snapshot instead of failing the scope.
        // toMap keeps one entry per streamId, so items sharing an id all receive the same
        // snapshot.
        val snapshots = targets.map { content ->
            async { content.id to runCatching { getLiveEpg(content.id) }.getOrNull() }
        }.awaitAll().toMap()
        // Items with no entry or a null snapshot keep their existing EPG fields.
        contents.map { content ->
            snapshots[content.id]?.let { snapshot -> content.copy(epgNowTitle = snapshot.nowTitle, epgNextTitle = snapshot.nextTitle, epgNowStartMs = snapshot.nowStartMs, epgNowEndMs = snapshot.nowEndMs) } ?: content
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

    /*
     * Serves a live programme-guide snapshot per stream and keeps results, failures included, in a
     * process-wide LRU cache. getLiveEpg checks that cache first. It then takes a per-stream mutex so
     * concurrent callers for one stream cause at most one fetch, and a shared semaphore caps parallel
     * fetches at three. fetchLiveEpg loads raw entries on the IO dispatcher, decodes titles and times,
     * sorts the programmes and picks the current and next one.
     */
    suspend fun getLiveEpg(streamId: Int): LiveEpgSnapshot? {
        synchronized(epgCache) {
            epgCache[streamId]?.let { cached ->
                val ttl = if (cached.failed) EPG_FAILURE_TTL_MS else EPG_CACHE_TTL_MS
                val age = SystemClock.elapsedRealtime() - cached.savedAtMs
                // A fresh failed entry returns null without refetching; an expired or negative age
                // falls through and evicts the entry.
                if (age in 0..ttl) return cached.snapshot.takeIf { !cached.failed }
                epgCache.remove(streamId)
            }
        }
        val mutex = epgMutexes.getOrPut(streamId) { Mutex() }
        try {
            mutex.withLock {
                // Another caller may have filled the cache while this one waited for the lock
                synchronized(epgCache) {
                    epgCache[streamId]?.let { cached ->
                        val ttl = if (cached.failed) EPG_FAILURE_TTL_MS else EPG_CACHE_TTL_MS
                        val age = SystemClock.elapsedRealtime() - cached.savedAtMs
                        if (age in 0..ttl) return cached.snapshot.takeIf { !cached.failed }
                    }
                }
                val snapshot = epgSemaphore.withPermit {
                    val result = try {
                        fetchLiveEpg(streamId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        PerformanceTrace.error("live_epg_failed", e, "stream=$streamId")
                        null
                    }
                    synchronized(epgCache) {
                        // A null result is stored as an empty snapshot flagged failed, which gives
                        // it the shorter lifetime.
                        epgCache.put(streamId, CachedEpg(result ?: LiveEpgSnapshot(), SystemClock.elapsedRealtime(), result == null))
                    }
                    result
                }
                return snapshot
            }
        } finally {
            // The two-argument remove drops the entry only if it still maps to this same mutex.
            epgMutexes.remove(streamId, mutex)
        }
    }

    suspend fun fetchLiveEpg(streamId: Int): LiveEpgSnapshot? {
        val credentials = credentials()
        val entries = withContext(Dispatchers.IO) {
            ShortEpgLoader(this@ContentRepository, credentials.first, credentials.second, streamId)(this)
        }
        if (entries.isEmpty()) return null
        val programmes = entries
            .mapNotNull { entry ->
                val title = decodeEpgText(entry.title)?.take(EPG_MAX_TITLE_CHARS)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                ParsedProgramme(title, parseEpgTime(entry.startTimestamp, entry.start), parseEpgTime(entry.stopTimestamp, entry.end),
                    entry.nowPlaying == "1" || entry.nowPlaying.equals("true", true))
            }.sortedWith(compareBy({ it.startMs }, { it.endMs }))
        if (programmes.isEmpty()) return null
        val now = System.currentTimeMillis()
        // Picks the entry flagged as now playing, else one with start <= now < end, else the first
        // starting at or after now (untimed entries count as Long.MAX_VALUE), else index 0.
        val current = programmes.indexOfFirst { it.markedNow }.takeIf { it >= 0 }
            ?: programmes.indexOfFirst { val start = it.startMs; val end = it.endMs; start != null && end != null && start <= now && now < end }
            .takeIf { it >= 0 } ?: programmes.indexOfFirst { (it.startMs ?: Long.MAX_VALUE) >= now }.takeIf { it >= 0 } ?: 0
        val program = programmes[current]
        // The next title is simply the following entry in sorted order, or null when the current
        // entry is last.
        return LiveEpgSnapshot(program.title, programmes.drop(current + 1).firstOrNull()?.title, program.startMs, program.endMs)
    }

    private fun decodeEpgText(raw: String?): String? {
        val value = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // Treats text as base64 only when it is at least 8 characters long, its length is a
        // multiple of 4 and it uses only base64 characters.
        val looksBase64 = value.length >= 8 && value.length % 4 == 0 && value.matches(Regex("[A-Za-z0-9+/=\r\n]+"))
        if (!looksBase64) return value
        return runCatching {
            String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8).trim()
        }.getOrNull()?.takeIf { decoded ->
            decoded.isNotBlank() && decoded.count { !it.isISOControl() } >= decoded.length * 0.9
        } ?: value
    }

    private fun parseEpgTime(timestamp: String?, formatted: String?): Long? {
        timestamp?.trim()?.toDoubleOrNull()?.toLong()?.takeIf { it > 0 }?.let {
            // Values below 10^10 are taken as seconds, so 1_600_000_000 becomes 1_600_000_000_000
            // ms.
            return if (it < 10_000_000_000L) it * 1000L else it
        }
        val value = formatted?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // The patterns are tried in order with lenient parsing in the default time zone, and the
        // first that parses wins.
        listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMddHHmmss Z").forEach { pattern ->
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = true; timeZone = TimeZone.getDefault()
                }.parse(value)?.time
            }.getOrNull()
            if (parsed != null) return parsed
        }
        return null
    }

    suspend fun getMovies(page: Int = 1, limit: Int = 20, categoryId: Int? = null): List<Content> =
        page(getAllMovies(categoryId), page, limit)

    /*
     * Serves paged series and live-stream lists and small per-category previews, using in-memory
     * caches in the companion object that every instance shares. A preview request tries the caches
     * first, then the screen API gateway, then a stored category preview. Only when the gateway is
     * disabled does it fall back to scanning the category, retrying once with a refreshed category
     * target. Cache, mutex and pending-write keys have the form "type:id", and preview entries add a
     * "preview:" prefix.
     */
    suspend fun getSeries(
        page: Int = 1,
        limit: Int = 20,
        categoryId: Int? = null,
    ): List<Content> {
        val contents = getAllSeries(categoryId = categoryId)
        // The whole list for the category is loaded first and only then cut to the requested page,
        // so every page request pays for the full list.
        return this.page(contents, page, limit)
    }

    suspend fun getLiveStreams(
        page: Int = 1,
        limit: Int = 20,
        categoryId: Int? = null,
    ): List<Content> {
        val contents = getAllLiveStreams(categoryId = categoryId)
        return this.page(contents, page, limit)
    }

    /**
     * Reads the caches only and never suspends. An entry under the preview key wins over the full
     * content entry, and placeholders (show-all cards) are dropped before the limit is applied, so a
     * cached list of three placeholders with limit 2 yields an empty list.
     */
    fun peekCategoryPreview(categoryType: String, categoryId: Int, limit: Int): List<Content> {
        if (limit <= 0 || categoryId <= 0) return emptyList()
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        val cacheKey = "$type:$categoryId"
        val cached = previewCache["preview:$cacheKey"] ?: contentCache[cacheKey] ?: return emptyList()
        return cached.asSequence()
            .filter { !it.isShowAllCard }
            .take(limit)
            .toList()
    }

    suspend fun getCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String,
        limit: Int,
    ): List<Content> {
        if (limit <= 0) return emptyList()

        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        // A non-empty cached preview ends the call here, so a cache hit does no network work.
        peekCategoryPreview(type, categoryId, limit).takeIf { it.isNotEmpty() }?.let { return it }

        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)

        ScreenApiGateway.catalog(type, categoryId, 0, limit)?.let { page ->
            val filtered = page.items.asSequence()
                .filter { content ->
                    content.title.isNotBlank() &&
                        (!content.videoUrl.isNullOrBlank() || content.id > 0)
                }
                .take(limit)
                .toList()
            // A gateway page is accepted when it has usable items or reports no more pages. An
            // empty page with hasMore set falls through to the stored preview and scan paths.
            if (filtered.isNotEmpty() || !page.hasMore) {
                if (filtered.isNotEmpty()) cachePreview("preview:$type:$categoryId", filtered)
                PerformanceTrace.event(
                    "category_screen_api",
                    "type=$type, id=$categoryId, items=${filtered.size}",
                )
                return filtered
            }
        }

        loadCachedCategoryPreview(type, target.ids, limit)?.let { return it }

        // With the gateway enabled, the legacy scan is never reached, even when the gateway gave
        // no usable result.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("category_screen_api_no_legacy_scan", "type=$type,id=$categoryId")
            return emptyList()
        }

        scanTopLevelCategory(
            type = type,
            categoryIds = target.ids,
            normalizedCategoryNames = target.normalizedNames,
            limit = limit,
            full = false,
            previewOnly = true,
        ).takeIf { it.isNotEmpty() }?.let { return it }

        val refreshedTarget = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = true)
        // The second attempt runs only if the forced refresh changed the ids or the resolved id;
        // otherwise it would repeat the scan that just came back empty.
        if (refreshedTarget.ids == target.ids && refreshedTarget.resolvedId == target.resolvedId) {
            return emptyList()
        }

        loadCachedCategoryPreview(type, refreshedTarget.ids, limit)?.let { return it }

        return scanTopLevelCategory(
            type = type,
            categoryIds = refreshedTarget.ids,
            normalizedCategoryNames = refreshedTarget.normalizedNames,
            limit = limit,
            full = false,
            forceNetwork = true,
            previewOnly = true,
        )
    }

    // Drops every cached copy of the category's content before probing it for a single item.
    suspend fun categoryHasAnyContent(category: Category): Boolean {
        val type = normalizeCategoryType(category.type) ?: return false
        val target = resolveCategoryTarget(type, category.id, category.name, forceRefresh = false)
        val prefs = credentials().first
        target.ids.forEach { id ->
            val cacheKey = "$type:$id"
            contentCache.remove(cacheKey)
            previewCache.remove("preview:$cacheKey")
            contentMutexes.remove(cacheKey)
            contentMutexes.remove("preview:$cacheKey")
            pendingCatalogWrites.remove("$prefs:$cacheKey")?.cancel()
            catalogStore.delete(prefs, cacheKey)
        }
        // Passing a limit of 1 lets the preview path stop at the first usable item.
        return getCategoryPreview(type, category.id, category.name, 1).isNotEmpty()
    }

    /**
     * Prepares the canonical catalog only when no local snapshot exists, and throws if a snapshot
     * still cannot be read after that.
     */
    internal suspend fun requireLocalCatalog(type: String): String =
        localSnapshot(type) ?: run {
            awaitCanonicalCatalog(type)
            localSnapshot(type)
                ?: error("Não foi possível preparar o catálogo local")
        }

    /*
     * Answers catalog searches and category browsing for content. Search uses ScreenApiGateway first
     * and falls back to the local catalog gateway only when the remote gateway is disabled. Browse
     * calls first check the companion navigationPages cache. Its key is built from the local account,
     * the type, the category fields and the limit, and a hit is valid only for the current navigation
     * revision. On a miss, the local catalog is read on Dispatchers.Default. Category catalogs filter
     * local rows, or else the canonical catalog, against a resolved category target and keep the
     * matches in source order.
     */
    suspend fun searchCatalogPage(
        type: String,
        query: String,
        offset: Int,
        version: Long?,
        limit: Int
    ): CatalogWindow<CatalogTextIndex.Hit<Content>> {
        // The normalized query must have at least two characters; a shorter one makes require
        // throw IllegalArgumentException before any remote or local call.
        require(CatalogTextIndex.normalize(query).length >= 2)
        ScreenApiGateway.search(type, query, offset, limit)?.let { page ->
            val items = page.items.filter(Companion::isScreenApiVisible)
            val index = buildTextIndex(items)
            // The caller's context is captured outside the lambda so the index callback can call
            // ensureActive and abort a long search with CancellationException once the caller is
            // cancelled.
            val searchContext = coroutineContext
            val hits = index.search(query) { searchContext.ensureActive() }
            PerformanceTrace.event("search_screen_api", "type=$type, items=${hits.size}, more=${page.hasMore}")
            return CatalogWindow(
                items = hits,
                nextOffset = page.nextOffset,
                hasMore = page.hasMore,
                version = page.version,
                false
            )
        }
        // A null remote page with the remote gateway enabled ends in an IllegalStateException
        // rather than a local search.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("search_screen_api_no_local_build", "type=$type")
            error("Não foi possível consultar a busca no servidor")
        }
        val searchTrace = PerformanceTrace.now()
        val account = requireLocalCatalog(type)
        PerformanceTrace.mark("search_catalog_available", searchTrace, "type=$type")
        val hasFuzzyIndex = checkedLocal(account) { SearchIndexLookup(account, type)() }
        // Only an explicit false schedules an index build, and null skips it; the page query below
        // runs at once without waiting for that build.
        if (hasFuzzyIndex == false) {
            checkedLocal(account) { LocalUpdatedAtLookup(account, type)() }?.let { expectedVersion ->
                scheduleLocalSearchIndex(account, type, expectedVersion)
            }
        }
        val pageTrace = PerformanceTrace.now()
        val result = checkedLocal(account) {
            Companion.localCatalog.searchPage(account, type, query, offset, version, limit, CatalogVisibleFilter)
        } ?: error("Não foi possível consultar a busca local")
        PerformanceTrace.mark("search_page_ready", pageTrace, "type=$type, items=${result.items.size}, more=${result.hasMore}")
        return result
    }

    /**
     * Reads the cache only and never loads anything; a miss or a stale revision returns null.
     */
    fun peekBrowsePage(
        topLevelType: String,
        categoryType: String,
        categoryId: Int?,
        categoryName: String,
        keywords: List<String>,
        limit: Int = 60
    ): BrowsePage? {
        // The key fields must match those built in browsePage, or peeks would never find the pages
        // stored there.
        val key = BrowseKey(localAccountKey(), topLevelType, categoryType, categoryId, categoryName, keywords, limit)
        return navigationPages.get(key, navigationRevision(), SystemClock.elapsedRealtime())
    }

    suspend fun browsePage(
        topLevelType: String,
        categoryType: String,
        categoryId: Int?,
        categoryName: String,
        keywords: List<String>,
        cursor: BrowseCursor? = null,
        limit: Int = 60
    ): BrowsePage = withContext(Dispatchers.Default) {
        val localAccount = localAccountKey()
        val key = BrowseKey(
            localAccount = localAccount,
            topLevelType = topLevelType,
            categoryType = categoryType,
            categoryId = categoryId,
            categoryName = categoryName,
            keywords = keywords,
            limit = limit
        )
        val revision = navigationRevision()
        val now = SystemClock.elapsedRealtime()
        navigationPages.get(key, revision, now)?.let { cached ->
            val page = if (cursor == null) cached else BrowsePage(emptyList(), false)
            PerformanceTrace.event("browse_page_cache_hit", "type=$topLevelType, categoryType=$categoryType, items=${page.items.size}")
            return@withContext page
        }
        if (localCatalog != null) {
            return@withContext checkedLocalIo(localAccount) {
                localCatalog.browsePage(
                    type = topLevelType,
                    categoryType = categoryType,
                    categoryId = categoryId,
                    categoryName = categoryName,
                    keywords = keywords,
                    cursor = cursor,
                    limit = limit
                )
            }?.also { page ->
                PerformanceTrace.event("browse_page_local", "type=$topLevelType, categoryType=$categoryType, items=${page.items.size}")
            } ?: BrowsePage(emptyList(), false)
        }
        PerformanceTrace.event("browse_page_no_local", "type=$topLevelType")
        BrowsePage(emptyList(), false)
    }

    suspend fun browseVirtualPage(
        targets: List<VirtualCategoryTarget>,
        cursor: BrowseCursor? = null,
        limit: Int = 60
    ): BrowsePage = withContext(Dispatchers.Default) {
        val localAccount = localAccountKey()
        // Virtual categories reuse BrowseKey by folding the targets into text fields. For example,
        // targets (live, 3, News) and (vod, 7, Films) give categoryName "live:3,vod:7" and
        // keywords ["News|Films"], so target order changes the key.
        val key = BrowseKey(
            localAccount = localAccount,
            topLevelType = "virtual",
            categoryType = "",
            categoryId = null,
            categoryName = targets.joinToString(",") { it.type + ":" + it.categoryId },
            keywords = listOf(targets.joinToString("|") { it.categoryName }),
            limit = limit
        )
        val revision = navigationRevision()
        val now = SystemClock.elapsedRealtime()
        navigationPages.get(key, revision, now)?.let { cached ->
            val page = if (cursor == null) cached else BrowsePage(emptyList(), false)
            PerformanceTrace.event("virtual_page_cache_hit", "targets=${targets.size}, items=${page.items.size}")
            return@withContext page
        }
        val trace = PerformanceTrace.now()
        checkedLocalIo(localAccount) { browseVirtualPageBody(limit, targets, cursor) }?.let { page ->
            PerformanceTrace.mark("virtual_page_local", trace, "targets=${targets.size}, items=${page.items.size}")
            return@withContext page
        }
        // When the local lookup yields null, the result is an empty page with no continuation.
        BrowsePage(emptyList(), false)
    }

    suspend fun getCategoryCatalog(categoryType: String, categoryId: Int, categoryName: String): List<Content> {
        // An unrecognized category type returns an empty list without resolving a target.
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)
        val ids = target.ids.toSet()
        val names = target.normalizedNames
        val localRows = localCategoryRows(type, ids, names)
        // Null local rows fall back to the full canonical catalog for the type.
        val source = localRows ?: getCanonicalCatalog(type)
        return withContext(Dispatchers.Default) {
            val versionId = target.resolvedId
            // An item matches when its categoryId is among the target ids or equals the resolved
            // id (versionId), or when its category name matches one of the normalized names.
            source.filter { content ->
                content.categoryId in target.ids ||
                    content.categoryId == versionId ||
                    categoryNameMatches(content.categoryName, target.normalizedNames)
            }
        }
    }

    /*
     * Serves the movie, series and live catalogs by type, either whole or sliced to one category, and
     * builds a keyword-matched catalog from movie and series categories. Local store reads go through
     * readLocal, which turns a SQLite failure into null so callers can fall back to the full catalog.
     * checkedLocal also returns null once the account has changed. localSnapshot returns the account
     * key when a snapshot exists and, on request, starts a background reload of a stale type. That
     * reload runs at most once per 30 seconds for each account and type, and the companion state is
     * shared by every instance.
     */
    suspend fun getCuratedCatalog(keywords: List<String>): List<Content> {
        // The cached categories are only usable when they cover both movie and series types.
        val categories = categoriesCache?.takeIf { cache ->
            setOf("vod", "series").all { type -> cache.any { normalizeCategoryType(it.type) == type } }
        } ?: (getCategories("vod") + getCategories("series"))
        // A category matches when any keyword is a case-insensitive substring of its name, so
        // "kids" matches "Kids Movies", and only the vod and series types are kept.
        val matched = categories.filter { category ->
            keywords.any { category.name.contains(it, ignoreCase = true) } &&
                normalizeCategoryType(category.type) in setOf("vod", "series")
        }
        val result = ArrayList<Content>()
        for ((type, group) in matched.groupBy { normalizeCategoryType(it.type) }) {
            // A type that normalizes to null cannot be resolved, so its categories are skipped.
            if (type == null) continue
            val ids = HashSet<Int>()
            val names = HashSet<String>()
            for (category in group) {
                val target = resolveCategoryTarget(type, category.id, category.name, false)
                ids.addAll(target.ids)
                names.addAll(target.normalizedNames)
            }
            // Prefer locally stored rows; fall back to the full catalog of that type.
            val rows = localCategoryRows(type, ids, names) ?: getCanonicalCatalog(type)
            // The resolved names are used only for the local lookup, while membership is decided
            // by categoryId alone.
            val members = withContext(Dispatchers.Default) {
                rows.filter { it.categoryId in ids }
            }
            result.addAll(members)
        }
        return result
    }

    suspend fun getAllMovies(categoryId: Int? = null): List<Content> {
        val items = getCanonicalCatalog("vod")
        return if (categoryId != null) cachedCategorySlice(items, categoryId) else items
    }

    suspend fun getAllSeries(categoryId: Int? = null): List<Content> {
        val items = getCanonicalCatalog("series")
        return if (categoryId != null) cachedCategorySlice(items, categoryId) else items
    }

    suspend fun getAllLiveStreams(categoryId: Int? = null): List<Content> {
        val items = getCanonicalCatalog("live")
        return if (categoryId != null) cachedCategorySlice(items, categoryId) else items
    }

    internal fun localAccountKey(): String {
        val (user, password) = credentials()
        return LocalCatalogStore.accountKey("https://catalog.example/", user, password)
    }

    internal suspend fun <T> readLocal(
        block: suspend () -> T
    ): T? {
        return try {
            block()
        } catch (e: SQLiteException) {
            PerformanceTrace.error("local_catalog_unavailable", e)
            null
        }
    }

    internal suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T? {
        return readLocal {
            // The key is recomputed when the block is about to run, so an account switch since the
            // caller read it gives null instead of another account's rows.
            if (localAccountKey() == account) block() else null
        }
    }

    /**
     * checkedLocal on Dispatchers.IO, for the SQLite reads of the browse paths.
     */
    internal suspend fun <T> checkedLocalIo(account: String, block: suspend () -> T): T? =
        withContext(Dispatchers.IO) { checkedLocal(account, block) }

    internal suspend fun localSnapshot(type: String, refresh: Boolean = false): String? {
        val account = localAccountKey()
        // A missing snapshot and a database error both end here with null.
        val updatedAt = readLocal {
            Companion.localCatalog.updatedAt(account, type)
        } ?: return null
        if (refresh) {
            val age = System.currentTimeMillis() - updatedAt
            // A snapshot older than 900000 ms (15 minutes), or dated in the future so its age is
            // negative, counts as stale, and no reload starts while playback has priority.
            if (age !in 0..CATALOG_CACHE_MAX_AGE_MS && !playbackHasPriority()) {
                val key = "$account:$type"
                val now = SystemClock.elapsedRealtime()
                val shouldStart = synchronized(localRefreshAttempts) {
                    val last = localRefreshAttempts[key]
                    // Reading and writing the timestamp under one lock stops two callers from both
                    // starting a reload; a last attempt 20000 ms ago blocks, one 31000 ms ago
                    // allows.
                    if (last == null || now - last !in 0..30_000L) {
                        localRefreshAttempts[key] = now
                        true
                    } else {
                        false
                    }
                }
                if (shouldStart) cacheScope.launch {
                    // Both checks repeat here because the coroutine may run after an account
                    // switch or after playback has begun.
                    if (localAccountKey() != account) return@launch
                    if (playbackHasPriority()) return@launch
                    when (type) {
                        LocalCatalogStore.LIVE -> getCanonicalCatalog("live")
                        LocalCatalogStore.VOD -> getCanonicalCatalog("vod")
                        LocalCatalogStore.SERIES -> getCanonicalCatalog("series")
                        LocalCatalogStore.CATEGORIES -> {
                            getCategories("live")
                            getCategories("vod")
                            getCategories("series")
                        }
                    }
                }
            }
        }
        return account
    }

    /*
     * Serves per-type content catalogs, preferring a local copy for the current account and otherwise
     * an in-memory list that counts as fresh for 900,000 ms after loading. Concurrent loads of the
     * same catalog share one Deferred in canonicalRequests, and loadCanonicalCatalog serialises the
     * actual source load with a per-key Mutex. It also loads navigation catalogs type by type, and
     * runs at most one search-index job per account and type.
     */
    // Excerpt of ContentRepository, showing the part that loads and caches catalogs,
    // prepares navigation catalogs and schedules the local search index.
    // Members used here but declared in other parts of the class:
    //   suspend fun requireLocalCatalog(type: String): String
    //   fun localAccountKey(): String
    //   suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T
    //   suspend fun localSnapshot(type: String, refresh: Boolean = false): String?
    //   suspend fun <T> withCatalogActivity(block: suspend () -> T): T
    internal suspend fun getCanonicalCatalog(type: String): List<Content> {
        localSnapshot(type)?.let { account ->
            checkedLocal(account) { Companion.localCatalog.select(account, type) }?.let { cached ->
                return withContext(Dispatchers.Default) { cached.copyCatalog() }
            }
        }
        return awaitCanonicalCatalog(type)
    }

    /**
     * A new list of the local rows that are catalog-visible and not known stale, the test the
     * local category windows apply too.
     */
    private fun List<Content>.copyCatalog(): List<Content> =
        filter { isCatalogVisible(it) && !isKnownStaleIdentity(it) }

    internal suspend fun awaitCanonicalCatalog(type: String): List<Content> {
        val cacheKey = "$type:all"
        val loadedAt = canonicalLoadedAtMs[cacheKey]
        // Example: loaded at 1,000,000 and now 1,500,000 gives 500,000, inside the range, so the
        // cached list is returned; a negative difference is treated as stale.
        if (
            loadedAt != null &&
            SystemClock.elapsedRealtime() - loadedAt in 0..CATALOG_CACHE_MAX_AGE_MS
        ) {
            contentCache[cacheKey]?.let { return it }
        }
        // One shared request per catalog; concurrent callers await the same load.
        val request = synchronized(canonicalRequests) {
            // Starting lazily lets the map entry and completion handler be set before the load can
            // run or finish.
            canonicalRequests[cacheKey] ?: cacheScope.async(start = CoroutineStart.LAZY) {
                loadCanonicalCatalog(type)
            }.also { started ->
                canonicalRequests[cacheKey] = started
                started.invokeOnCompletion {
                    synchronized(canonicalRequests) {
                        // The identity check keeps a newer request under the same key from being
                        // removed.
                        if (canonicalRequests[cacheKey] === started) canonicalRequests.remove(cacheKey)
                    }
                }
                started.start()
            }
        }
        // A failed load rethrows its exception to every caller awaiting it.
        return request.await()
    }

    fun warmHomeCatalogs() {
        // Warm-up is skipped; catalogs are loaded on demand.
        PerformanceTrace.event("catalog_warm_skipped_hyper_lazy")
    }

    suspend fun prepareNavigationCatalogs(types: List<String> = listOf("vod", "series", "live")) {
        // Any other type throws IllegalArgumentException before anything is loaded.
        require(types.all { it in setOf("vod", "series", "live") })
        val accountAtStart = localAccountKey()
        // Stops when the account changes; other failures are logged per type.
        for (type in types.distinct()) {
            try {
                if (localAccountKey() != accountAtStart) throw CancellationException("Session changed")
                requireLocalCatalog(type)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("navigation_prepare_failed", error, "type=$type")
            }
        }
    }

    internal fun scheduleLocalSearchIndex(account: String, type: String, expectedUpdated: Long) {
        val prefix = "$account:$type:"
        val key = "$prefix$expectedUpdated"
        val current = localSearchIndexJobs[key]
        // A finished job under the same key is replaced, not reused.
        if (current?.isActive == true) return
        // Example: scheduling "a:vod:5" cancels a running "a:vod:4"; the trailing colon keeps
        // "a:vodx:" from matching.
        localSearchIndexJobs.entries
            .filter { it.key.startsWith(prefix) && it.key != key }
            .forEach { (staleKey, staleJob) ->
                if (localSearchIndexJobs.remove(staleKey, staleJob)) staleJob.cancel()
            }
        val started = cacheScope.launch {
            LocalSearchIndexJob(account, type, expectedUpdated)()
        }
        localSearchIndexJobs[key] = started
        // Two-argument remove only clears the entry if it still maps to this job.
        started.invokeOnCompletion { localSearchIndexJobs.remove(key, started) }
    }

    suspend fun homeCatalogsAreFresh(maxAgeMs: Long): Boolean {
        val account = localAccountKey()
        return listOf("vod", "series").all { type ->
            val checkedAt = checkedLocal(account) { HomeCatalogFreshnessCheck(account, type).check() }
                ?: return false
            // Example: maxAgeMs 60,000 and a check 30,000 ms ago counts as fresh; a future
            // timestamp does not.
            System.currentTimeMillis() - checkedAt in 0..maxAgeMs
        }
    }

    internal suspend fun loadCanonicalCatalog(type: String): List<Content> {
        val key = "$type:all"
        fun freshMemory(): List<Content>? {
            val loadedAt = canonicalLoadedAtMs[key] ?: return null
            return contentCache[key]?.takeIf { SystemClock.elapsedRealtime() - loadedAt in 0..CATALOG_CACHE_MAX_AGE_MS }
        }
        freshMemory()?.let { return it }
        val mutex = contentMutexes.getOrPut(key) { Mutex() }
        return mutex.withLock {
            // Rechecked under the lock because a previous holder may already have filled the
            // cache.
            freshMemory()?.let { return@withLock it }
            withCatalogActivity { CanonicalCatalogLoad(this, type, key).load() }
        }
    }

    /*
     * Builds catalog and preview lists for a content type. It merges a caller's list with items
     * fetched from root categories, and it serves single-category previews from a chain of caches.
     * Both supplement methods work the same way: they collapse duplicates, keep visible items, cap the
     * size, then walk root categories ranked by preferenceScore descending and id ascending. They do
     * this in waves of CATALOG_SUPPLEMENT_LANE_COUNT and stop once the cap is reached. The preview
     * path tries each cache level before a full scan. The two caches live in the companion object, so
     * every instance shares them.
     */
    /**
     * Top-level katalogu ust kategorileri preference skoruna gore tek tek tarayarak
     * tamamlariz.
     */
    suspend fun supplementTopLevelCatalog(type: String, source: List<Content>): List<Content> {
        // This cap bounds both the merged result and each per-category scan. If the source alone
        // fills it, no categories are fetched.
        val maxReferenceCount = MAX_IN_MEMORY_CATALOG_ITEMS
        var merged = CatalogDisplayDeduplicator.collapse(source)
            .filter { isCatalogVisible(it) }
            .take(maxReferenceCount)
        if (merged.size >= maxReferenceCount) return merged
        val categories = getCategories(type)
            .asSequence()
            .filter(CategoryMenuPolicy::shouldShowOnHome)
            .filter { it.parentId <= 0 }
            .sortedWith(compareByDescending<Category> { it.preferenceScore }.thenBy { it.id })
            .toList()
        if (categories.isEmpty()) return merged
        // With a lane count of 1, each wave holds one category, so categories are scanned one by
        // one in score order. A larger count scans that many at once per wave.
        for (wave in categories.chunked(CATALOG_SUPPLEMENT_LANE_COUNT)) {
            // supervisorScope together with runCatching turns a failing category into an empty
            // list, so sibling scans and the loop continue.
            val extras = supervisorScope {
                wave.map { category ->
                    async {
                        runCatching {
                            scanTopLevelCategory(
                                type = type,
                                categoryIds = listOf(category.id),
                                normalizedCategoryNames = setOfNotNull(normalizeCategoryName(category.name)),
                                limit = maxReferenceCount,
                                full = false,
                                forceNetwork = true
                            )
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll().flatten()
            }
            if (extras.isNotEmpty()) {
                // The current merged list comes first in the concatenation before re-collapsing,
                // so items from a new wave that duplicate it are dropped, and the cap is applied
                // again.
                merged = CatalogDisplayDeduplicator.collapse(merged + extras)
                    .filter { isCatalogVisible(it) }
                    .take(maxReferenceCount)
            }
            // Once the cap is met, the remaining lower-scored categories are never scanned.
            if (merged.size >= maxReferenceCount) break
        }
        return merged
    }

    /**
     * Preview'i preference skoru yuksek ana kategorilerden sirayla limit dolana
     * kadar tamamlar.
     */
    suspend fun completeTopLevelPreview(
        type: String,
        source: List<Content>,
        limit: Int
    ): List<Content> {
        // A non-positive limit returns empty without touching categories or the network.
        if (limit <= 0) return emptyList()
        var merged = CatalogDisplayDeduplicator.collapse(source)
            .filter { isCatalogVisible(it) }
            .take(limit)
        if (merged.size >= limit) return merged
        // Here a failed category lookup falls back to the source-derived list instead of
        // propagating. Cancellation is still rethrown.
        val categories = try {
            getCategories(type)
                .asSequence()
                .filter(CategoryMenuPolicy::shouldShowOnHome)
                .filter { it.parentId <= 0 }
                .sortedWith(compareByDescending<Category> { it.preferenceScore }.thenBy { it.id })
                .toList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        if (categories.isEmpty()) return merged
        val (baseUrl, credentials) = credentials()
        // The per-category fetch is clamped to 12..32. For example, limit 5 gives 12, limit 20
        // gives 20, and limit 100 gives 32.
        val perCategory = maxOf(12, minOf(32, limit))
        // The exclusion list is fixed before the loop from the first 16 initial items, so items
        // added by earlier waves are not excluded from later ones.
        val exclusion = merged.take(16)
        for (wave in categories.chunked(CATALOG_SUPPLEMENT_LANE_COUNT)) {
            // Checks for cancellation between waves, so a cancelled caller stops before the next
            // batch of loads.
            coroutineContext.ensureActive()
            val extras = supervisorScope {
                wave.map { category ->
                    async {
                        runCatching {
                            CategoryRowPrefetchLoader.load(
                                service = api,
                                cacheDir = ZalrevanApplication.instance.cacheDir,
                                baseUrl = baseUrl,
                                credentials = credentials,
                                type = type,
                                category = category,
                                alreadyShown = exclusion,
                                maxItems = perCategory
                            )
                        }.getOrDefault(emptyList())
                    }
                }.awaitAll().flatten()
            }
            if (extras.isNotEmpty()) {
                merged = CatalogDisplayDeduplicator.collapse(merged + extras)
                    .filter { isCatalogVisible(it) }
                    .take(limit)
            }
            if (merged.size >= limit) break
        }
        return merged
    }

    suspend fun getCategoryPreviewFast(type: String, categoryId: Int, limit: Int): List<Content> {
        if (limit <= 0 || categoryId <= 0) return emptyList()
        // For example, type "movie" and id 7 give content key "movie:7" and preview key
        // "preview:movie:7".
        val key = "$type:$categoryId"
        val previewKey = "preview:$key"
        // A preview hit may hold fewer than limit items and is returned as-is, without trying the
        // slower sources.
        previewCache[previewKey]?.let { return it.take(limit) }
        contentCache[key]?.let {
            // An empty filtered result is not cached and falls through to the next source.
            val fromContentCache = withContext(Dispatchers.Default) { it.asSequence().filter(Companion::isCatalogVisible).take(limit).toList() }
            if (fromContentCache.isNotEmpty()) { cachePreview(previewKey, fromContentCache); return fromContentCache }
        }
        val names = categoryName(type, categoryId)?.let { normalizeCategoryName(it) }?.let(::setOfNotNull).orEmpty()
        // Yerel snapshot yalnizca kucuk limitlerde kullanilir.
        localSnapshot(type, false)?.takeIf { limit <= 200 }?.let { snapshot ->
            checkedLocal(snapshot) { categoryWindow(snapshot, type, mutableMapOf(), mutableMapOf(), limit, ArrayList(), setOf(categoryId), names) }?.let { window ->
                cachePreview(previewKey, window.items)
                return window.items
            }
        }
        // The store is read under the first element of the credentials pair.
        val username = credentials().first
        // It reads at least 24 entries, so small limits still pull a batch. For example, limit 5
        // reads up to 24 and keeps the first 5 visible.
        catalogStore.readPrefix(username, key, CATALOG_TTL_MS, maxOf(limit, PREVIEW_ITEMS))?.asSequence()?.filter(Companion::isCatalogVisible)?.take(limit)?.toList()?.takeIf { it.isNotEmpty() }?.let { items ->
            cachePreview(previewKey, items)
            return items
        }
        // Names are loaded here so the expected name set is not empty just because the earlier
        // lookup returned null.
        ensureCategoryNames(forceRefresh = false, requestedTypes = setOf(type))
        val expectedCategoryNames = setOfNotNull(categoryName(type, categoryId)?.let(::normalizeCategoryName)?.takeIf { it.isNotBlank() })
        // Only a non-empty scan is cached, so an empty category is rescanned on the next call.
        return scanTopLevelCategory(type, listOf(categoryId), expectedCategoryNames, limit, false, forceNetwork = false).also { items ->
            if (items.isNotEmpty()) cachePreview(previewKey, items)
        }
    }

    /**
     * Delegates directly to ScreenApiGateway. The limit and refresh flag pass through unchanged.
     */
    suspend fun getScreenHomeBundle(limit: Int = 10, forceRefresh: Boolean = false): ScreenHomeResponse? =
        ScreenApiGateway.home(limit, forceRefresh)

    suspend fun getScreenHomeV8Bundle(forceRefresh: Boolean = false): ScreenHomeV8Response? =
        ScreenApiGateway.homeV8(forceRefresh)

    /*
     * Reads one page of a section from ScreenApiGateway and folds the reply into an immutable
     * BrowseCursor under a "section:<key>" scope, so one cursor can carry state for several sections
     * at once. Callers pass back the cursor from the previous BrowsePage. Keys starting with "menu:"
     * are passed to the hub path, which resolves a route through HubSectionRoutes and may read several
     * pages in a row. Both paths advance the cursor the same way: the offset grows by the raw item
     * count, the version is recorded, and the remote cursor is kept only while more remains.
     */
    // Paged readers for server sections and hub sections, which merge cursors, offsets and
    // versions for each page.
    suspend fun browseServerSectionPage(sectionKey: String, cursor: BrowseCursor?, limit: Int): BrowsePage {
        val key = sectionKey.trim()
        require(key.isNotBlank())
        // The prefix is tested after trimming, so " menu:x" also takes the hub path.
        if (key.startsWith("menu:")) return browseHubSectionPage(key, cursor, limit)
        val scope = "section:$key"
        // A completed scope returns the caller's cursor unchanged and sends no request, so calls
        // past the end do nothing.
        if (cursor?.completed?.contains(scope) == true) return BrowsePage(emptyList(), cursor, false, restarted = false)
        val remote = cursor?.remoteCursors?.get(scope)
        // The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100. A null reply returns
        // an empty page. With no prior cursor the scope is marked completed; otherwise the old
        // cursor is returned, and the next call asks again.
        val response = ScreenApiGateway.section(key, remote, limit.coerceIn(1, 100))
            ?: return BrowsePage(emptyList(), cursor ?: BrowseCursor(completed = setOf(scope)), false, restarted = false)
        val returnedKey = response.sectionKey?.trim()?.lowercase()
        // Keys are compared case-insensitively. A mismatch is logged and handled like a failed
        // reply instead of being thrown.
        if (returnedKey != null && returnedKey != key.lowercase()) {
            PerformanceTrace.error(
                "screen_section_identity_mismatch",
                IllegalStateException("requested=$key returned=$returnedKey"),
            )
            return BrowsePage(emptyList(), cursor ?: BrowseCursor(completed = setOf(scope)), false, restarted = false)
        }
        // Duplicates are removed only within this page, not across pages.
        val items = response.items.asSequence().filter(ServerSectionVisibleFilter).distinctBy(ServerSectionKeyMapper).toList()
        // Counts raw items before filtering: 40 earlier plus 25 returned gives 65, even if only 20
        // stay visible.
        val offset = (cursor?.offsets?.get(scope) ?: 0) + response.items.size
        // A blank next cursor ends the section even when the server reports more, which keeps the
        // !! below from failing.
        val hasMore = response.hasMore && !response.nextCursor.isNullOrBlank()
        return BrowsePage(items, BrowseCursor(
            offsets = (cursor?.offsets ?: emptyMap()) + (scope to offset),
            versions = (cursor?.versions ?: emptyMap()) + (scope to response.version),
            completed = if (hasMore) (cursor?.completed ?: emptySet()) - scope else (cursor?.completed ?: emptySet()) + scope,
            remoteCursors = if (hasMore) (cursor?.remoteCursors ?: emptyMap()) + (scope to response.nextCursor!!)
                else cursor?.remoteCursors.orEmpty() - scope,
        ), hasMore, false)
    }

    suspend fun browseHubSectionPage(
        navigationKey: String,
        cursor: BrowseCursor? = null,
        limit: Int = 60,
    ): BrowsePage {
        var result = readHubSectionPage(navigationKey, cursor, limit)
        var filteredPages = 0
        while (HubSectionRoutes.shouldContinueFiltering(
            filteredItemCount = result.items.size,
            rawHasMore = result.hasMore,
            pagesProcessed = filteredPages + 1,
        )) {
            // Each pass counts one extra read. When seven extra reads still leave more filtering
            // to do, it throws instead of returning, so at most eight reads happen.
            if (filteredPages + 1 >= 8) throw HubSectionUnavailableException()
            result = readHubSectionPage(navigationKey, result.cursor, limit)
            filteredPages += 1
        }
        return result
    }

    private suspend fun readHubSectionPage(
        navigationKey: String,
        cursor: BrowseCursor?,
        limit: Int,
    ): BrowsePage {
        // A key with no route throws.
        val route = HubSectionRoutes.resolve(navigationKey)
            ?: throw HubSectionUnavailableException()
        val scope = "section:$navigationKey"
        if (cursor?.completed?.contains(scope) == true) return BrowsePage(emptyList(), cursor, false, false)

        val remote = cursor?.remoteCursors?.get(scope)
        // The offsets are copied into a mutable map because the provider branch also stores its
        // category id there.
        val offsets = cursor?.offsets.orEmpty().toMutableMap()
        val boundedLimit = limit.coerceIn(1, 100)
        // Unlike the server path, a null reply from any branch throws.
        val response = when (val destination = route.destination) {
            is Destination.Section -> (
                if (!route.filterOnServer) {
                    ScreenApiGateway.section(destination.key, remote, boundedLimit)
                } else {
                    // The series catalog is filtered by section on the server before paging.
                    ScreenApiGateway.filteredCatalog(
                        type = "series",
                        categoryId = null,
                        section = destination.key,
                        provider = null,
                        sort = "added",
                        kind = "all",
                        cursor = remote,
                        limit = boundedLimit,
                    )
                }
            )?.also { response ->
                HubSectionRoutes.validateSectionIdentity(destination.key, response.sectionKey)
            }
            is Destination.ProviderSeries -> {
                val categoryScope = "$scope:series-category"
                // The provider's category id is fetched once and kept in the offsets under a
                // sub-scope, so later pages skip the provider call. A missing or non-positive id
                // throws.
                val categoryId = offsets[categoryScope]
                    ?: ScreenApiGateway.provider(destination.providerKey, limit = 1)
                        ?.also { provider ->
                            HubSectionRoutes.validateSectionIdentity(destination.providerKey, provider.providerKey)
                        }
                        ?.seriesCategoryId
                        ?.takeIf { it > 0 }
                        ?: throw HubSectionUnavailableException()
                offsets[categoryScope] = categoryId
                ScreenApiGateway.catalogByCursor("series", categoryId, remote, boundedLimit)
            }
            // Ignores the remote cursor and uses version 1 when none is given.
            Destination.TodayGames -> ScreenApiGateway.todayGames(boundedLimit)
                ?.let { game ->
                    ScreenPageResponse(
                        items = game.items,
                        version = game.version?.toLong() ?: 1L,
                    )
                }
        } ?: throw HubSectionUnavailableException()
        // A null result means the section is finished.
        val nextCursor = HubSectionRoutes.nextCursor(response.hasMore, response.nextCursor, remote)
        // Items must pass both the general visibility filter and the route's own filter.
        val items = response.items.asSequence()
            .filter(ServerSectionVisibleFilter)
            .filter(route::accepts)
            .distinctBy(ServerSectionKeyMapper)
            .toList()
        offsets[scope] = (offsets[scope] ?: 0) + response.items.size
        // The completed set and the remote cursors change together: with no next cursor the scope
        // is marked completed and its remote cursor is dropped.
        return BrowsePage(items, BrowseCursor(
            offsets = offsets,
            versions = (cursor?.versions ?: emptyMap()) + (scope to response.version),
            completed = if (nextCursor == null) (cursor?.completed ?: emptySet()) + scope else (cursor?.completed ?: emptySet()) - scope,
            remoteCursors = if (nextCursor == null) cursor?.remoteCursors.orEmpty() - scope else (cursor?.remoteCursors ?: emptyMap()) + (scope to nextCursor),
        ), nextCursor != null, false)
    }

    /*
     * Fetches today's games through ScreenApiGateway and packages them as one browse page that has
     * nothing further to load.
     */
    // This file is one part of a larger ContentRepository class. It holds the
    // today's-games lookups and the browse page built on top of them.
    suspend fun getTodayGames(limit: Int): List<Content> {
        // A null response or null items both become an empty list, so callers always get a
        // non-null list.
        return ScreenApiGateway.todayGames(limit = limit)?.items.orEmpty()
    }

    suspend fun browseTodayGamesPage(limit: Int = 40): BrowsePage {
        val items = getTodayGames(limit = limit)
        return BrowsePage(
            items = items,
            // Single unpaged feed: its namespace is marked completed, the rest keep their defaults.
            cursor = BrowseCursor(
                completed = setOf("today_games"),
            ),
            hasMore = false,
            restarted = false,
        )
    }

    /*
     * Serves home movie lists through a chain of fallbacks: caches held in the companion and shared by
     * every instance, the screen API, a local snapshot, a stored catalog prefix no older than fifteen
     * minutes, and finally a direct fetch. Each success is put in the preview cache, so later calls
     * return early. The direct fetch runs under a per-key mutex, so concurrent callers share one load.
     */
    // Home movie lookup: tries the caches, the screen API, a local snapshot and the cached catalog in turn,
    // then loads the preview directly under a per-key mutex.
    suspend fun getHomeMovies(limit: Int, categoryId: Int? = null): List<Content> {
        // A category request skips the whole chain below, so categoryId is always null past this
        // line.
        if (categoryId != null) return getCategoryPreviewFast("vod", categoryId, limit)

        val cacheKey = "vod:all"
        val previewKey = "preview:vod:all"
        contentCache[cacheKey]?.let { return it.take(limit) }
        previewCache[previewKey]?.let { return it.take(limit) }

        ScreenApiGateway.home(maxOf(limit, 10))?.let { screen ->
            val items = screen.movies?.take(limit)?.filter { isScreenApiVisible(it) }.orEmpty()
            if (items.isNotEmpty()) {
                cachePreview(previewKey, items)
                PerformanceTrace.event("home_screen_api", "type=vod, items=${items.size}")
                return items
            }
        }

        localSnapshot("vod", false)?.let { snapshot ->
            checkedLocal(snapshot) { Companion.localCatalog.prefix(snapshot, "vod", limit, CatalogVisibleFilter) }?.let { local ->
                cachePreview(previewKey, local)
                return local
            }
        }

        val (username, password) = credentials()
        val store = catalogStore
        store.readPrefix(username, cacheKey, CATALOG_TTL_MS, maxOf(limit, PREVIEW_ITEMS))?.let { cached ->
            val direct = validateDirectCategoryResponse("vod", categoryId, cached).take(limit)
            if (categoryId == null || direct.isNotEmpty()) {
                cachePreview(previewKey, direct)
                return direct
            }
            store.delete(username, cacheKey)
        }

        val mutex = contentMutexes.getOrPut(previewKey) { Mutex() }
        try {
            return mutex.withLock {
                // Checks again after taking the lock, so a caller that waited gets the result the
                // first caller stored and skips the fetch.
                previewCache[previewKey]?.let { return@withLock it.take(limit) }

                val scanLimit = previewScanLimit(limit, categoryId)
                val fallback = try {
                    validateDirectCategoryResponse("vod", categoryId, fetchVodContents(
                        username = username,
                        password = password,
                        categoryId = categoryId,
                        scanLimit = scanLimit,
                        resultLimit = if (categoryId == null) limit else scanLimit
                    )).take(limit)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation spreads instead of turning into an empty
                    // result.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }.ifEmpty {
                    recoverStaleCatalogPrefix(username, cacheKey, "vod", categoryId, limit)
                }
                // An empty result clears the preview entry, so the next call tries again instead
                // of serving nothing.
                if (fallback.isNotEmpty()) cachePreview(previewKey, fallback) else previewCache.remove(previewKey)
                fallback
            }
        } finally {
            // The two-argument remove drops the entry only while it still maps to this mutex.
            contentMutexes.remove(previewKey, mutex)
        }
    }

    /*
     * Returns the first non-empty home series list, and each source that supplies one also stores it
     * under the preview key, so later calls stop at the cheaper cache checks. The caches and the
     * per-key mutexes live in the companion object, so every instance in the process shares them.
     */
    // Home series loader. It tries the in-memory caches, the home screen API, the local snapshot and the
    // catalog store, and falls back to a mutex-guarded preview fetch. The members it relies on are
    // declared elsewhere in this class:
    //   suspend fun getCategoryPreviewFast(type: String, categoryId: Int, limit: Int): List<Content>
    //   suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T
    //   suspend fun fetchSeriesContents(username: String, password: String, categoryId: Int?, scanLimit: Int, resultLimit: Int): List<Content>
    //   suspend fun validateDirectCategoryResponse(type: String, requestedId: Int?, items: List<Content>): List<Content>
    //   fun credentials(): Pair<String, String>
    //   fun previewScanLimit(limit: Int, categoryId: Int?): Int
    //   fun isScreenApiVisible(content: Content): Boolean
    //   val catalogStore: CatalogCacheStore (companion)
    //   fun cachePreview(key: String, contents: List<Content>)
    //   suspend fun localSnapshot(...)
    //   suspend fun recoverStaleCatalogPrefix(...)
    suspend fun getHomeSeries(limit: Int, categoryId: Int? = null): List<Content> {
        // A category request skips every cache below and is handled entirely by the category
        // preview path.
        if (categoryId != null) return getCategoryPreviewFast("series", categoryId, limit)
        val cacheKey = "series:all"
        val previewKey = "preview:series:all"
        // The full content cache is checked before the preview cache, and both results are trimmed
        // to the requested limit.
        contentCache[cacheKey]?.let { return it.take(limit) }
        previewCache[previewKey]?.let { return it.take(limit) }
        // At least 10 items are requested; for example, a limit of 4 asks for 10 and keeps 4.
        // Filtering runs after the trim, so fewer than limit items may come back. An empty or null
        // result falls through to the local snapshot.
        ScreenApiGateway.home(maxOf(limit, 10))?.series?.take(limit)?.filter { isScreenApiVisible(it) }?.takeIf { it.isNotEmpty() }?.let {
            cachePreview(previewKey, it)
            PerformanceTrace.event("home_screen_api", "type=series, items=${it.size}")
            return it
        }
        localSnapshot("series", false)?.let { account ->
            checkedLocal(account) {
                getSeries(0, limit, null)
            }?.let { cachePreview(previewKey, it); return it }
        }
        val (username, password) = credentials()
        // With a limit of 6, the store is asked for a prefix of 24 items.
        catalogStore.readPrefix(username, cacheKey, CATALOG_TTL_MS, maxOf(limit, PREVIEW_ITEMS))?.let { cached ->
            val valid = validateDirectCategoryResponse("series", categoryId, cached).take(limit)
            // categoryId is always null here because of the early return at the top, so any prefix
            // the store returns is cached and returned.
            if (categoryId == null || valid.isNotEmpty()) {
                cachePreview(previewKey, valid)
                return valid
            }
            catalogStore.delete(username, cacheKey)
        }
        // One fetch per preview key at a time; the mutex entry is dropped once the fetch is done.
        val mutex = contentMutexes.getOrPut(previewKey) { Mutex() }
        try {
            return mutex.withLock {
                // A caller that waited on the mutex picks up the list the previous holder cached
                // instead of fetching again.
                previewCache[previewKey]?.let { return@withLock it.take(limit) }
                val scanLimit = previewScanLimit(limit, categoryId)
                val resultLimit = if (categoryId == null) limit else scanLimit
                val loaded = try {
                    validateDirectCategoryResponse(
                        "series",
                        categoryId,
                        fetchSeriesContents(username, password, categoryId, scanLimit, resultLimit)
                    ).take(limit)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine still stops, while any other
                    // failure becomes an empty list and leads to stale recovery.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                val contents = if (loaded.isEmpty()) {
                    recoverStaleCatalogPrefix(username, cacheKey, "series", categoryId, limit)
                } else {
                    loaded
                }
                if (contents.isNotEmpty()) cachePreview(previewKey, contents)
                else previewCache.remove(previewKey)
                contents
            }
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this exact
            // mutex.
            contentMutexes.remove(previewKey, mutex)
        }
    }

    // getHomeLive's default arguments (limit = 80, categoryId = null) are declared on the function itself.

    /*
     * Loads live content for the home screen by trying sources in order: a category-specific preview
     * path, the in-memory content and preview caches, a screen API, a local snapshot, a persisted
     * catalog prefix, and finally a guarded network fetch. Every non-empty result from the later
     * sources is stored under "preview:live:all", so later calls return early from the cache. The
     * network fetch runs under a per-key mutex, so concurrent callers wait and then reuse the first
     * result.
     */
    suspend fun getHomeLive(
        limit: Int,
        categoryId: Int? = null
    ): List<Content> {
        if (categoryId != null) return getCategoryPreviewFast("live", categoryId, limit)
        contentCache["live:all"]?.let { return it.take(limit) }
        previewCache["preview:live:all"]?.let { return it.take(limit) }
        val cacheKey = "preview:live:all"
        val firstPageKey = "live:all"
        // Asks for at least 10 items. With limit 5 it requests 10, takes the first 5 and keeps
        // only the visible ones.
        ScreenApiGateway.home(maxOf(limit, 10))?.live?.let { liveItems ->
            val items = liveItems.take(limit).filter { isScreenApiVisible(it) }
            if (items.isNotEmpty()) {
                cachePreview(cacheKey, items)
                PerformanceTrace.event("home_screen_api", "type=live, items=${items.size}")
                return items
            }
        }
        localSnapshot("live", false)?.let { snapshot ->
            checkedLocal(snapshot) { Companion.localCatalog.prefix(snapshot, "live", limit, CatalogVisibleFilter) }?.let {
                cachePreview(cacheKey, it)
                return it
            }
        }
        val credentials = credentials()
        // The age argument is 15 minutes in milliseconds (900,000), and at least 24 items are
        // read.
        catalogStore.readPrefix(credentials.first, firstPageKey, CATALOG_TTL_MS, maxOf(limit, PREVIEW_ITEMS))
            ?.let { cached ->
                val cachedVisible = validateDirectCategoryResponse("live", categoryId, cached).take(limit)
                if (categoryId == null || cachedVisible.isNotEmpty()) {
                    cachePreview(cacheKey, cachedVisible)
                    return cachedVisible
                }
                // A prefix that yields nothing visible is deleted so it is not read again.
                catalogStore.delete(credentials.first, firstPageKey)
            }
        val mutex = contentMutexes.getOrPut(cacheKey) { Mutex() }
        try {
            mutex.withLock {
                // Another caller may have filled the preview while this one waited for the lock.
                previewCache[cacheKey]?.let { return it.take(limit) }
                val scanLimit = previewScanLimit(limit, categoryId)
                // Without a category the result is capped at the requested limit.
                val effectiveScan = if (categoryId == null) limit else scanLimit
                val items = try {
                    val fetched = fetchLiveContents(credentials.first, credentials.second, categoryId, scanLimit = scanLimit, resultLimit = effectiveScan)
                    val visibleFetched = validateDirectCategoryResponse("live", categoryId, fetched)
                    visibleFetched.take(limit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }.ifEmpty {
                    recoverStaleCatalogPrefix(credentials.first, firstPageKey, "live", categoryId, limit)
                }
                // An empty result clears the entry, so the next call retries instead of returning
                // an empty cached list.
                if (items.isNotEmpty()) cachePreview(cacheKey, items) else previewCache.remove(cacheKey)
                return items
            }
        } finally {
            // The two-argument remove only drops this exact mutex, leaving a newer one in place.
            contentMutexes.remove(cacheKey, mutex)
        }
    }

    /*
     * Builds preview rows of movies, series and live content for the home screen. It tries the screen
     * API gateway first and falls back to a category scan or to per-category server refreshes. Each
     * public entry point returns an empty list when the limit is not positive or the category type
     * does not normalize. Non-empty screen API results are cached under "preview:type:id" keys, so a
     * later non-forced read can be served from the cache.
     */
    suspend fun refreshHomeMovies(limit: Int = 40, categoryId: Int? = null): List<Content> {
        return refreshPreviewFromServer("vod", limit, categoryId)
    }

    suspend fun refreshHomeSeries(limit: Int = 40, categoryId: Int? = null): List<Content> {
        return refreshPreviewFromServer("series", limit, categoryId)
    }

    suspend fun refreshHomeLive(limit: Int = 80, categoryId: Int? = null): List<Content> {
        return refreshPreviewFromServer("live", limit, categoryId)
    }

    suspend fun getFastVirtualHomePreview(target: VirtualCategoryTarget, limit: Int): List<Content> {
        if (limit <= 0 || !ScreenApiGateway.enabled) return emptyList()
        val type = normalizeCategoryType(target.type) ?: return emptyList()
        // The page size is clamped to 1..20, so a limit of 40 still requests and returns at most
        // 20 items; the null cursor asks for the first page.
        val response = ScreenApiGateway.catalogByCursor(type, target.categoryId, null, limit.coerceIn(1, 20))
            ?: return emptyList()
        val items = response.items
            .asSequence()
            .filter { isScreenApiVisible(it) }
            .distinctBy { it.type to it.id }
            .take(limit)
            .toList()
        if (items.isNotEmpty()) {
            // Only non-empty results are cached, so an empty response never replaces an earlier
            // cached preview.
            cachePreview("preview:$type:${target.categoryId}", items)
        }
        return items
    }

    suspend fun getHomeCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int
    ): List<Content> = loadBoundedHomeCategoryPreview(categoryType, categoryId, categoryName, limit, forceRefresh = false)

    suspend fun refreshHomeCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int
    ): List<Content> = loadBoundedHomeCategoryPreview(categoryType, categoryId, categoryName, limit, forceRefresh = true)

    private suspend fun loadBoundedHomeCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int,
        forceRefresh: Boolean
    ): List<Content> {
        if (limit <= 0) return emptyList()
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        // Target resolution always passes forceRefresh = false; the caller's flag only controls
        // the cache skip and forceNetwork below.
        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)
        // At most two distinct positive ids are kept; with none, the positive resolvedId is used,
        // otherwise the caller's categoryId.
        val ids = target.ids.asSequence().filter { it > 0 }.distinct().take(HOME_CATEGORY_MAX_DIRECT_IDS).toList()
            .ifEmpty { listOf(target.resolvedId.takeIf { it > 0 } ?: categoryId) }
        if (!forceRefresh) {
            loadCachedCategoryPreview(type, ids, limit)?.let { return it }
        }
        // The screen API is queried with the caller's categoryId at offset 0, not with the
        // resolved ids.
        ScreenApiGateway.catalog(type, categoryId, 0, limit)?.let { response ->
            val items = response.items
                .filter { isScreenApiVisible(it) }
                .distinctBy { it.type to it.id }
                .take(limit)
            // An empty page with hasMore set counts as unusable and falls through to the scan,
            // while an empty final page is returned as a real empty category.
            if (items.isNotEmpty() || !response.hasMore) {
                if (items.isNotEmpty()) cachePreview("preview:$type:$categoryId", items)
                PerformanceTrace.event("home_category_screen_api", "type=$type, id=$categoryId, items=${items.size}")
                return items
            }
        }
        // The screen API gave nothing usable, so scan the category instead.
        return scanTopLevelCategory(type, ids, target.normalizedNames, limit, full = false, forceNetwork = forceRefresh, previewOnly = true)
    }

    suspend fun refreshCategoryPreview(
        categoryType: String,
        categoryId: Int,
        categoryName: String?,
        limit: Int
    ): List<Content> {
        if (limit <= 0) return emptyList()
        val type = normalizeCategoryType(categoryType) ?: return emptyList()
        val target = resolveCategoryTarget(type, categoryId, categoryName, forceRefresh = false)
        val ids = target.ids.distinct().ifEmpty { listOf(target.resolvedId) }
        // ids always holds at least one entry, so deep always equals limit; for example, a limit
        // of 30 with 3 ids gives max(30, 10) = 30.
        val deep = max(limit, (limit + ids.size - 1) / ids.size)
        return supervisorScope {
            // Ids are fetched concurrently, and a failed fetch becomes an empty list, so the other
            // ids still contribute, concatenated in id order.
            ids.map { id -> async { refreshPreviewFromServer(type, deep, id) } }
                .flatMap { runCatching { it.await() }.getOrDefault(emptyList()) }
                .distinctBy { it.type to it.id }
                .take(limit)
        }
    }

    /*
     * Loads a catalog preview for a content type and optional category, trying the screen API first
     * and otherwise fetching directly with the user's credentials, then parsing, validating, trimming
     * and caching the result. The preview cache and per-key mutex map sit in the companion object, so
     * every repository instance shares them. Refreshes of the same key queue on one mutex, while
     * different keys run concurrently.
     */

    // Uses the screen API when it answers; otherwise reloads the preview directly,
    // serialized per preview key, and drops the key's mutex afterwards.
    internal suspend fun refreshPreviewFromServer(
        type: String,
        limit: Int,
        categoryId: Int?
    ): List<Content> {
        // A zero or negative limit returns at once, without touching the network or the cache.
        if (limit <= 0) return emptyList()
        // For example, type "vod" with no category gives key "vod:all", cacheKey "preview:vod:all"
        // and mutexKey "refresh:preview:vod:all".
        val key = "$type:${categoryId ?: "all"}"
        val cacheKey = "preview:$key"
        val mutexKey = "refresh:$cacheKey"
        ScreenApiGateway.catalog(type, categoryId, 0, limit)?.let { screen ->
            val all = screen.items.filter { isScreenApiVisible(it) }
            val visible = all.take(limit)
            // An empty screen page that still reports more items is not trusted, so control falls
            // through to the direct fetch. An empty final page is returned as-is and is not
            // cached.
            if (visible.isNotEmpty() || !screen.hasMore) {
                if (visible.isNotEmpty()) cachePreview(cacheKey, visible)
                PerformanceTrace.event(
                    "refresh_screen_api",
                    "type=$type, items=${visible.size}"
                )
                return visible
            }
        }
        val (username, password) = credentials()

        val mutex = contentMutexes.getOrPut(mutexKey) { Mutex() }
        try {
            mutex.withLock {
                val scanLimit = previewScanLimit(limit, categoryId)
                // With a category, the parser keeps up to scanLimit items so validation has more
                // to choose from. The take(limit) below still caps the final size.
                val keepLimit = if (categoryId == null) limit else scanLimit
                val result = try {
                    when (type) {
                        "series" -> parseSeriesBody(
                            api.getSeriesPreview(username, password, categoryId = categoryId),
                            scanLimit,
                            keepLimit,
                            categoryId
                        )
                        "live" -> parseLiveBody(
                            api.getLiveStreamsBody(username, password, categoryId = categoryId),
                            scanLimit,
                            keepLimit,
                            categoryId
                        )
                        "vod" -> parseVodBody(
                            api.getVodStreamsPreview(username, password, categoryId = categoryId),
                            scanLimit,
                            keepLimit,
                            categoryId
                        )
                        else -> throw IllegalArgumentException("Tipo de catálogo inválido: $type")
                    }
                } catch (error: CancellationException) {
                    // CancellationException is itself an Exception, so this catch must come first.
                    // It lets cancellation propagate without being logged as a failure.
                    throw error
                } catch (error: Exception) {
                    PerformanceTrace.error(
                        "catalog_preview_revalidation_failed",
                        error,
                        "type=$type, category=${categoryId ?: "all"}"
                    )
                    throw error
                }
                val visible = validateDirectCategoryResponse(type, categoryId, result)
                    .take(limit)
                // An empty direct result clears both the in-memory entry and the stored catalog
                // for this user and key, so stale items are not served later.
                if (visible.isEmpty()) {
                    previewCache.remove(cacheKey)
                    catalogStore.delete(username, key)
                } else {
                    cachePreview(cacheKey, visible)
                }
                return visible
            }
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this same
            // mutex.
            contentMutexes.remove(mutexKey, mutex)
        }
    }

    /*
     * Finds similar titles and search results for movies, series and live channels, asking
     * ScreenApiGateway first and falling back to locally held catalog lists when it gives nothing.
     * Home-screen data is seeded into a process-wide preview cache and read back by peekSearchPreview
     * and searchPreviewHits. Typed searches go through searchProviderCatalog into searchCatalogHits,
     * which uses a local snapshot when one answers and otherwise builds a CatalogTextIndex over the
     * canonical catalog. Each index is cached per type and reused until its source list changes, and
     * every search path drops locked, child-blocked and adult-locked live items.
     */
    fun seedHomePreview(
        movies: List<Content>,
        series: List<Content>,
        live: List<Content> = emptyList()
    ) {
        // putIfAbsent keeps the first seeded list for each key, so later calls never replace it;
        // empty lists are skipped so they don't claim the key.
        if (movies.isNotEmpty()) previewCache.putIfAbsent("preview:vod:all", movies)
        if (series.isNotEmpty()) previewCache.putIfAbsent("preview:series:all", series)
        if (live.isNotEmpty()) previewCache.putIfAbsent("preview:live:all", live)
    }

    /**
     * Each rail key is stored with a "preview:" prefix, so a rail "vod:action" lands under
     * "preview:vod:action".
     */
    fun seedHomeSubcategoryPreviews(rails: Map<String, List<Content>>) {
        rails.forEach { (key, items) ->
            if (items.isNotEmpty()) previewCache.putIfAbsent("preview:$key", items)
        }
    }

    /**
     * The seeded home rail "preview:<type>:<key>" (for example "preview:vod:recent"), or null when
     * it was never seeded. A ContentType is written as its catalog key: vod, series or live.
     */
    private fun peekHomeRow(type: Any, key: String): List<Content>? {
        val typeKey = when (type) {
            ContentType.MOVIE -> "vod"
            ContentType.SERIES -> "series"
            ContentType.LIVE -> "live"
            else -> type.toString()
        }
        return previewCache["preview:$typeKey:$key"]
    }

    /**
     * The key under which versions of one title count once: a movie's MovieVersions key when it
     * has one, otherwise type, tag-free normalized title and year. "Matrix [DUB]" and
     * "Matrix [LEG]" of 1999 without a tmdbId both give "MOVIE:matrix:1999".
     */
    private fun Content.duplicateKey(): String =
        MovieVersions.key(this) ?: "${type.name}:${CatalogTextIndex.normalize(MovieVersions.title(title))}:$displayYear"

    suspend fun getSimilarContents(
        content: Content,
        limit: Int = 18
    ): List<Content> {
        // Live channels and non-positive limits always get an empty result.
        if (limit <= 0 || content.type == ContentType.LIVE) return emptyList()

        if (ScreenApiGateway.enabled) {
            val hostTmdbId = content.tmdbId
            // A gateway item whose tmdbId matches the host's is kept even if it shares the host's
            // duplicateKey. A null or fully filtered gateway answer falls through to the local
            // path.
            ScreenApiGateway.recommendations(content, limit)
                ?.asSequence()
                ?.filter { item ->
                    item.id != content.id &&
                        item.type == content.type &&
                        item.containerExtension == content.containerExtension &&
                        (hostTmdbId?.let { item.tmdbId == it } == true || item.duplicateKey() != content.duplicateKey())
                }
                ?.distinctBy { it.duplicateKey() }
                ?.take(limit)
                ?.toList()
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
        }

        return withContext(Dispatchers.Default) {
            // The split tokens are not trimmed. For "TV/Live/Sports", "TV" is too short and "Live"
            // is excluded, so "Sports" is the keyword.
            val keyword = (content.categoryName ?: content.genres?.firstOrNull().orEmpty())
                .split(Regex("[/|,]"))
                .firstOrNull { token -> token.length > 2 && !token.equals("Live", ignoreCase = true) }
                .orEmpty()

            // The order matters because distinctBy keeps the first copy, so recent rows win over
            // top-rated and category rows.
            val candidates = buildList {
                addAll(peekHomeRow(content.type, "recent").orEmpty())
                addAll(peekHomeRow(content.type, "top_rated").orEmpty())
                if (keyword.isNotBlank()) addAll(peekHomeRow("categories", keyword).orEmpty())
            }

            candidates.asSequence()
                .filter { item ->
                    item.id != content.id &&
                        item.type == content.type &&
                        item.containerExtension == content.containerExtension &&
                        item.duplicateKey() != content.duplicateKey()
                }
                .distinctBy { it.duplicateKey() }
                .take(limit)
                .toList()
        }
    }

    fun peekSearchPreview(limitPerType: Int = 120): List<Content> {
        return buildList {
            // A full "all" list is preferred over its preview for each type. Each type is capped
            // separately, so up to three times limitPerType items come back.
            addAll((contentCache["vod:all"] ?: previewCache["preview:vod:all"]).orEmpty().take(limitPerType))
            addAll((contentCache["series:all"] ?: previewCache["preview:series:all"]).orEmpty().take(limitPerType))
            addAll((contentCache["live:all"] ?: previewCache["preview:live:all"]).orEmpty().take(limitPerType))
        }
    }

    suspend fun searchMovies(query: String, limit: Int = Int.MAX_VALUE): List<Content> {
        // The gateway is asked for at most 100 items, and any non-null answer is returned even
        // when it is empty. Only null reaches the local search, which keeps the uncapped limit.
        ScreenApiGateway.search("vod", query, 0, limit.coerceAtMost(100))?.items?.let { return it }
        return searchProviderCatalog("vod", query, limit)
    }

    suspend fun searchSeries(query: String, limit: Int = Int.MAX_VALUE): List<Content> {
        ScreenApiGateway.search("series", query, 0, limit.coerceAtMost(100))?.items?.let { return it }
        return searchProviderCatalog("series", query, limit)
    }

    suspend fun searchLive(query: String, limit: Int = Int.MAX_VALUE): List<Content> {
        ScreenApiGateway.search("live", query, 0, limit.coerceAtMost(100))?.items?.let { return it }
        return searchProviderCatalog("live", query, limit)
    }

    suspend fun searchCatalogHits(type: String, query: String): List<CatalogTextIndex.Hit<Content>> {
        val key = "$type:all"
        localSnapshot(type)?.let { snapshot ->
            val startedAt = PerformanceTrace.now()
            // Hits from the snapshot are filtered with the same visibility rule as the index path
            // below (ContentVisibilityPolicy.shouldShow), keeping their scores, and the elapsed
            // time and match count are traced.
            checkedLocal(snapshot) { CatalogHitSearch(snapshot, type, query)() }?.let { indexed ->
                return withContext(Dispatchers.Default) {
                    indexed.mapNotNull { hit ->
                        val item = hit.item
                        if (!ContentVisibilityPolicy.shouldShow(item)) {
                            null
                        } else hit
                    }
                }.also { PerformanceTrace.mark("search_local_query", startedAt, "type=$type, matches=${it.size}") }
            }
        }
        val list = getCanonicalCatalog(type)
        return withContext(Dispatchers.Default) {
            val normalizedQuery = query.trim()
            // A cached index is reused only while it was built from this exact list instance
            // (===). The build runs outside the lock, so two callers may both build and the later
            // write wins.
            val index = synchronized(textIndexCache) {
                textIndexCache[key]
            }?.takeIf { it.second === list }?.first ?: buildTextIndex(list).also { fresh ->
                synchronized(textIndexCache) {
                    textIndexCache[key] = fresh to list
                }
            }
            index.search(
                normalizedQuery,
                { coroutineContext.ensureActive() }
            ).filter { hit -> ContentVisibilityPolicy.shouldShow(hit.item) }
        }
    }

    suspend fun searchPreviewHits(query: String): List<CatalogTextIndex.Hit<Content>> {
        return withContext(Dispatchers.Default) {
            val normalizedQuery = query.trim()
            val items = previewCache.asSequence()
                .flatMap { it.value.asSequence() }
                .distinctBy { it.id }
                .toList()
            val index = synchronized(previewTextIndexCache) {
                // Preview lists are compared by content (==) rather than identity, because items
                // is rebuilt on every call; an unchanged preview set therefore reuses its index.
                previewTextIndexCache["preview"]?.takeIf { it.second == items }?.first
            } ?: buildTextIndex(items).also { fresh ->
                synchronized(previewTextIndexCache) {
                    previewTextIndexCache["preview"] = fresh to items
                }
            }
            index.search(
                normalizedQuery,
                { coroutineContext.ensureActive() }
            ).filter { hit -> ContentVisibilityPolicy.shouldShow(hit.item) }
        }
    }

    internal suspend fun buildTextIndex(source: List<Content>): CatalogTextIndex<Content> {
        val builder = CatalogTextIndex.Builder<Content>()
        source.forEachIndexed { index, item ->
            // Check for cancellation periodically while indexing large catalogs.
            if (index % 128 == 0) coroutineContext.ensureActive()
            // Three text fields are indexed per item: the title, the category with its genres, and
            // the first 600 characters of the description followed by the current and next EPG
            // titles.
            builder.add(
                item,
                item.title,
                "${item.categoryName.orEmpty()} ${item.genres.orEmpty().joinToString(" ")}",
                "${item.description.orEmpty().take(600)} ${item.epgNowTitle.orEmpty()} ${item.epgNextTitle.orEmpty()}"
            )
        }
        return builder.build()
    }

    internal suspend fun searchProviderCatalog(
        type: String,
        query: String,
        requestedLimit: Int
    ): List<Content> {
        // A negative requestedLimit is coerced to 0 and yields an empty list.
        return searchCatalogHits(type, query)
            .map { it.item }
            .take(requestedLimit.coerceAtLeast(0))
    }

    /**
     * These caches are per instance, unlike the companion maps, and are only read or written
     * inside synchronized blocks on the map itself.
     */
    private val textIndexCache = HashMap<String, Pair<CatalogTextIndex<Content>, List<Content>>>()
    private val previewTextIndexCache = HashMap<String, Pair<CatalogTextIndex<Content>, List<Content>>>()

    /*
     * Searches and verifies catalog content of type vod, series or live by fetching single category
     * listings from the API and turning parsed items into Content. Search ranks the visible categories
     * by relevance to the terms and fetches them two at a time. It folds each batch into a running
     * list that is collapsed for display and capped at the requested limit. Verification scans visible
     * categories three at a time, largest first, keeping the category's copy of each candidate whose
     * ID appears, until every ID is found. Both paths filter categories through
     * CategoryMenuPolicy.shouldExposeCategory and categoryTypeMatches, and both read credentials once per call.
     */

    /**
     * A category without a type is kept; otherwise both types must normalize to the same key, so
     * "movie" matches "vod".
     */
    private fun categoryTypeMatches(type: String, category: Category): Boolean =
        category.type == null || normalizeCategoryType(category.type) == normalizeCategoryType(type)

    /**
     * Number of terms found in the normalized category name: "Filmes de Ação" scores 1 for the
     * terms ["acao", "terror"].
     */
    private fun relevance(name: String, terms: List<String>): Int {
        val normalized = normalizeForSearch(name)
        return terms.count { normalized.contains(it) }
    }

    /**
     * Searches the visible category endpoints of the given type in batches of two
     * and keeps the collapsed matches, capped at the requested limit.
     */
    /**
     * A provider image field trimmed, or null when blank, the rule toMovie applies to stream
     * icons; type names the catalog of the item ("vod", "live").
     */
    private fun sanitizeXtreamImageUrl(url: String?, type: String): String? =
        url?.trim()?.takeIf { it.isNotBlank() }

    private suspend fun searchVisibleCategoryEndpoints(
        type: String,
        terms: List<String>,
        categories: List<Category>,
        requestedLimit: Int,
    ): List<Content> {
        // Empty terms or categories return before any sorting or network request.
        if (terms.isEmpty() || categories.isEmpty()) return emptyList()

        // The sort order decides which categories are requested first: higher relevance of the
        // name to the terms, then larger count, then smaller id as a stable tie-break. For
        // example, if ids 7 and 3 tie on relevance and both have count 40, id 3 comes first.
        val visibleCategories = categories
            .asSequence()
            .filter(CategoryMenuPolicy::shouldExposeCategory)
            .filter { category -> categoryTypeMatches(type, category) }
            .sortedWith(
                compareByDescending<Category> { category ->
                    relevance(category.name, terms)
                }.thenByDescending { it.streamsCount }
                    .thenBy { it.id },
            )
            .toList()
        // If nothing is visible for this type, no request is made.
        if (visibleCategories.isEmpty()) return emptyList()

        val (username, password) = credentials()
        // The initial capacity is bounded at 256 so that a very large limit does not preallocate a
        // huge array; a negative limit makes the ArrayList constructor throw here.
        val deduplicated = ArrayList<Content>(minOf(requestedLimit, 256))
        // Categories are fetched in pairs, so five categories give batches of 2, 2 and 1, and each
        // batch finishes before the next starts. Cancellation is checked at the start of each
        // batch, so a cancelled search issues no further requests. The loop does not stop when the
        // limit is reached, so every visible category is requested.
        visibleCategories.chunked(SEARCH_CATEGORY_SCAN_CONCURRENCY).forEach { batch ->
            coroutineContext.ensureActive()
            // A failing category does not cancel the others in the same batch.
            val loaded = supervisorScope {
                // Each category runs in its own async block whose work is wrapped in runCatching,
                // so its outcome arrives as a Result; awaitAll returns these in batch order.
                val results = batch.map { category ->
                    async {
                        runCatching {
                            // A type other than vod, series or live gives an empty success, not a
                            // failure.
                            when (type) {
                                "vod" -> {
                                    // The response body is closed by use once parsing ends.
                                    // Parsing is bounded by
                                    // SearchCandidateSettings.MAX_PER_CATEGORY. Each mapped item
                                    // is tagged with the requested category id. Only this vod
                                    // branch sanitizes the logo URL.
                                    api.getVodStreamsPreview(
                                        username,
                                        password,
                                        categoryId = category.id,
                                    ).use { body ->
                                        parseStreamingArrayMapped(
                                            body = body,
                                            elementClass = XtreamStream::class.java,
                                            scanLimit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                            resultLimit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                        ) { item ->
                                            PerformanceTrace.measure(
                                                "movies_parse_stream",
                                                "source=search_category,category=${category.id},query=${terms.joinToString("+")}",
                                            ) {
                                                item.toContent("vod")?.copy(
                                                    categoryId = category.id,
                                                    posterUrl = sanitizeXtreamImageUrl(
                                                        item.icon,
                                                        type = "vod",
                                                    ),
                                                )
                                            }
                                        }
                                    }
                                }

                                "series" -> {
                                    // This has the same shape as the vod branch, but items are
                                    // converted with toContent() and their logo is kept as
                                    // converted.
                                    api.getSeriesPreview(
                                        username,
                                        password,
                                        categoryId = category.id,
                                    ).use { body ->
                                        parseStreamingArrayMapped(
                                            body = body,
                                            elementClass = XtreamSeries::class.java,
                                            scanLimit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                            resultLimit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                        ) { item ->
                                            PerformanceTrace.measure(
                                                "series_parse_stream",
                                                "source=search_category,category=${category.id},query=${terms.joinToString("+")}",
                                            ) {
                                                item.toContent()?.copy(
                                                    categoryId = category.id,
                                                )
                                            }
                                        }
                                    }
                                }

                                "live" -> {
                                    // Live items come from the live body endpoint and are
                                    // converted with the live type; the logo is not sanitized
                                    // here.
                                    api.getLiveStreamsBody(
                                        username,
                                        password,
                                        categoryId = category.id,
                                    ).use { body ->
                                        parseStreamingArrayMapped(
                                            body = body,
                                            elementClass = XtreamStream::class.java,
                                            scanLimit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                            resultLimit = SearchCandidateSettings.MAX_PER_CATEGORY,
                                        ) { item ->
                                            PerformanceTrace.measure(
                                                "live_parse_stream",
                                                "source=search_category,category=${category.id},query=${terms.joinToString("+")}",
                                            ) {
                                                item.toContent("live")?.copy(
                                                    categoryId = category.id,
                                                )
                                            }
                                        }
                                    }
                                }

                                else -> emptyList()
                            }
                        }
                    }
                }.awaitAll()

                // Failures and successes are split from the same results, and a single failure
                // marks the batch as degraded.
                val failures = results.mapNotNull { it.exceptionOrNull() }
                val successes = results.mapNotNull { it.getOrNull() }
                if (failures.isNotEmpty()) {
                    // Only the first throwable is logged, together with the counts; for example, a
                    // pair where one category errored logs succeeded=1,failed=1.
                    PerformanceTrace.error(
                        name = "search_category_batch_degraded",
                        throwable = failures.first(),
                        details = "type=$type,succeeded=${successes.size},failed=${failures.size}",
                    )
                }
                // Successful lists are flattened in batch order, so the first category's items of
                // the pair come first.
                successes.flatten()
            }
            // The collapse is skipped when the batch produced nothing, for example when both
            // categories failed.
            if (loaded.isNotEmpty()) {
                // The running list is rebuilt after each batch, so between batches it never holds
                // more than requestedLimit items.
                deduplicated.clearAndAddCollapsed(loaded, requestedLimit)
            }
        }

        // The running list is collapsed and capped once more; if no batch succeeded, the result is
        // an empty list.
        return CatalogDisplayDeduplicator.collapse(deduplicated)
            .take(requestedLimit)
    }

    // Replaces the list's contents with the collapsed union of both lists, capped at limit.
    private fun MutableList<Content>.clearAndAddCollapsed(
        additions: List<Content>,
        limit: Int,
    ) {
        // Existing items are placed before the additions in the collapse input. The combined list
        // is built before clear(), so clearing loses neither the old contents nor the additions.
        val collapsed = CatalogDisplayDeduplicator.collapse(this + additions).take(limit)
        clear()
        addAll(collapsed)
    }

    /**
     * Confirms which candidates are present in at least one category that remains
     * visible after the menu policy, checking three categories at a time until
     * every candidate ID is confirmed.
     */
    private suspend fun verifySearchCategoryMemberships(
        type: String,
        candidates: List<Content>,
        categories: List<Category>,
    ): List<Content> {
        if (candidates.isEmpty()) return emptyList()
        // Only positive IDs count as targets; candidates with IDs 5, 0, 5 and 9 give the target
        // set {5, 9}, and the duplicate collapses.
        val targetIds = candidates
            .map { candidate -> candidate.id }
            .filter { it > 0 }
            .toSet()
        // If no candidate has a positive ID, there is nothing to confirm.
        if (targetIds.isEmpty()) return emptyList()

        // The map is keyed by ID, so each candidate is confirmed once. Its order follows the batch
        // in which an ID was first found, not the order of the candidates.
        val confirmed = LinkedHashMap<Int, Content>()
        // Unlike search, this applies no relevance ranking: larger categories come first, and a
        // smaller id breaks ties.
        val visibleCategories = categories
            .asSequence()
            .filter(CategoryMenuPolicy::shouldExposeCategory)
            .filter { category -> categoryTypeMatches(type, category) }
            .sortedWith(compareByDescending<Category> { it.streamsCount }.thenBy { it.id })
            .toList()

        // Three categories are scanned concurrently per batch; seven categories give batches of 3,
        // 3 and 1.
        for (batch in visibleCategories.chunked(SEARCH_CATEGORY_VERIFY_CONCURRENCY)) {
            // Only IDs still unconfirmed are requested, so the filter shrinks batch by batch, and
            // once all are found the loop ends without further requests.
            val remainingIds = targetIds - confirmed.keys
            if (remainingIds.isEmpty()) break
            // searchCandidateIdsInCategory turns ordinary failures into an empty list, so one
            // failing category leaves the batch's other results intact while cancellation still
            // propagates.
            val matches = supervisorScope {
                batch.map { category ->
                    async {
                        searchCandidateIdsInCategory(
                            type = type,
                            category = category,
                            targetIds = remainingIds,
                        )
                    }
                }.awaitAll().flatten()
            }
            // Matches are deduplicated before they are stored, and the ID check keeps anything
            // outside the original target set out of the result.
            ContentDeduplicator.deduplicate(matches)
                .forEach { verified ->
                    if (verified.id in targetIds) {
                        // If a batch yields the same ID twice after deduplication, the later value
                        // replaces the stored one but keeps its original position.
                        confirmed[verified.id] = verified
                    }
                }
        }

        // The result holds the copies read from categories, tagged with the category they were
        // found in, not the candidate objects passed in.
        return confirmed.values.toList()
    }

    /**
     * Loads one category and keeps only the items whose IDs are in [targetIds].
     * Failures other than cancellation are logged and yield an empty list.
     */
    internal suspend fun searchCandidateIdsInCategory(
        type: String,
        category: Category,
        targetIds: Set<Int>,
    ): List<Content> {
        // An empty target set returns before credentials are read or the API is called.
        if (targetIds.isEmpty()) return emptyList()
        val (username, password) = credentials()
        return try {
            val parsed = when (type) {
                "vod" -> {
                    val body = api.getVodStreamsPreview(
                        username,
                        password,
                        categoryId = category.id,
                    )
                    // The whole category is scanned, with limit Int.MAX_VALUE, because a target
                    // may be anywhere in it; the size argument is the number of targets. An item
                    // whose id is not a target maps to null through takeIf.
                    parseStreamingArrayMapped(
                        body = body,
                        elementClass = XtreamStream::class.java,
                        scanLimit = Int.MAX_VALUE,
                        resultLimit = targetIds.size,
                    ) { item ->
                        PerformanceTrace.measure(
                            "search_candidate_parse_stream",
                            "source=category_verification,type=vod,category=${category.id}",
                        ) {
                            item
                                .takeIf { stream -> stream.id in targetIds }
                                ?.toContent("vod")
                                ?.copy(
                                    categoryId = category.id,
                                    posterUrl = sanitizeXtreamImageUrl(item.icon, type = "vod"),
                                )
                        }
                    }
                }

                "series" -> {
                    val body = api.getSeriesPreview(
                        username,
                        password,
                        categoryId = category.id,
                    )
                    // Series are matched on seriesId, not on id.
                    parseStreamingArrayMapped(
                        body = body,
                        elementClass = XtreamSeries::class.java,
                        scanLimit = Int.MAX_VALUE,
                        resultLimit = targetIds.size,
                    ) { item ->
                        PerformanceTrace.measure(
                            "search_candidate_parse_stream",
                            "source=category_verification,type=series,category=${category.id}",
                        ) {
                            item
                                .takeIf { series -> series.id in targetIds }
                                ?.toContent()
                                ?.copy(
                                    categoryId = category.id,
                                )
                        }
                    }
                }

                "live" -> {
                    val body = api.getLiveStreamsBody(
                        username,
                        password,
                        categoryId = category.id,
                    )
                    // Live items are matched on id, as in the vod branch, but their logo is not
                    // sanitized.
                    parseStreamingArrayMapped(
                        body = body,
                        elementClass = XtreamStream::class.java,
                        scanLimit = Int.MAX_VALUE,
                        resultLimit = targetIds.size,
                    ) { item ->
                        PerformanceTrace.measure(
                            "search_candidate_parse_stream",
                            "source=category_verification,type=live,category=${category.id}",
                        ) {
                            item
                                .takeIf { stream -> stream.id in targetIds }
                                ?.toContent("live")
                                ?.copy(
                                    categoryId = category.id,
                                )
                        }
                    }
                }

                else -> emptyList()
            }
            // The requested category is attached to the parsed items, and items that fail the
            // catalog visibility check are dropped, so only visible items can be confirmed.
            attachRequestedCategory(type, category.id, parsed)
                .filter(Companion::isCatalogVisible)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the surrounding supervisorScope and its caller
            // stop, instead of treating the cancellation as an empty category.
            throw e
        } catch (e: Exception) {
            // Other errors are logged with the type and category, and the category then counts as
            // having no matches.
            PerformanceTrace.error(
                name = "search_category_verification_failed",
                throwable = e,
                details = "type=$type, category=${category.id}",
            )
            emptyList()
        }
    }

    /**
     * This ranks a match by how the normalized title relates to the query, and a lower tier is
     * better. For the query "star", the title "star" gives 0, "star wars" 1, "lone star" 2 and
     * "moon" 3. The equality and prefix tests only work if the query went through the same
     * normalization.
     */
    private fun searchCandidateTier(content: Content, normalizedQuery: String): Int {
        val title = normalizeSearchTitle(content.title)
        return when {
            title == normalizedQuery -> 0
            // An empty query never reaches tier 2 or 3, because every title either equals it or
            // starts with it.
            title.startsWith(normalizedQuery) -> 1
            normalizedQuery in title -> 2
            else -> 3
        }
    }

    /**
     * Visibility is checked first, so hidden content is rejected without evaluating the terms.
     */
    private fun searchMatches(content: Content, terms: List<String>): Boolean {
        if (!Companion.isCatalogVisible(content)) return false
        return searchTextMatches(content, terms)
    }

    /*
     * Matches content against search terms and fills in missing movie backdrops. Search builds one
     * normalized text from title, category, genres, the first 600 description characters and both EPG
     * titles. Each term must then match by substring, by token prefix in either direction, or within a
     * small edit distance. Backdrop enrichment checks a shared LRU cache and a miss record before
     * fetching VOD info, then caches hits and records misses.
     */
    // Terms are compared as given against normalized text, so they only match if normalized the
    // same way; an empty term list matches everything.
    internal fun searchTextMatches(content: Content, terms: List<String>): Boolean {
        val normalized = normalizeForSearch(
            content.title
                + ' ' + content.categoryName.orEmpty()
                + content.genres.orEmpty().joinToString(separator = "") { " $it" }
                + ' ' + content.description.orEmpty().take(600)
                + ' ' + content.epgNowTitle.orEmpty()
                + ' ' + content.epgNextTitle.orEmpty()
        )
        val tokens = normalized.split(' ').filter { it.isNotBlank() }

        return terms.all { term ->
            normalized.contains(term) ||
                tokens.any { token ->
                    token.startsWith(term) ||
                        (term.startsWith(token) && token.length >= 3)
                } ||
                fuzzySearchToken(tokens, term)
        }
    }

    private fun fuzzySearchToken(tokens: List<String>, term: String): Boolean {
        // Terms of 4 to 7 characters allow 1 edit and terms of 8 or more allow 2, so "matirx"
        // against "matrix" (distance 2, length 6) does not match.
        if (term.length < 4) return false
        val maxDistance = if (term.length >= 8) 2 else 1
        return tokens.any { token ->
            abs(token.length - term.length) <= maxDistance &&
                boundedSearchDistance(token, term, maxDistance) <= maxDistance
        }
    }

    // Edit distance that stops early with limit + 1 once a whole row exceeds the limit.
    private fun boundedSearchDistance(left: String, right: String, limit: Int): Int {
        if (left == right) return 0
        if (abs(left.length - right.length) > limit) return limit + 1

        // Row zero holds distances from the empty prefix of left, 0 through right.length.
        var previous = IntArray(right.length + 1) { it }
        var current = IntArray(right.length + 1)
        left.forEachIndexed { leftIndex, leftChar ->
            current[0] = leftIndex + 1
            var rowMinimum = current[0]
            right.forEachIndexed { rightIndex, rightChar ->
                val substitutionCost = if (leftChar == rightChar) 0 else 1
                current[rightIndex + 1] = minOf(
                    previous[rightIndex + 1] + 1,
                    current[rightIndex] + 1,
                    previous[rightIndex] + substitutionCost
                )
                rowMinimum = minOf(rowMinimum, current[rightIndex + 1])
            }
            // Cells in later rows are never smaller than this row's minimum, so the final distance
            // cannot come back within the limit.
            if (rowMinimum > limit) return limit + 1
            previous = current.also { current = previous }
        }
        // After the last swap, previous holds the final row.
        return previous[right.length]
    }

    // Also strips quality and audio tags, so "Filme 4K Dublado" becomes "filme".
    private fun normalizeSearchTitle(value: String): String {
        return normalizeForSearch(value)
            .replace(SEARCH_TECHNICAL_TITLE_TOKENS, " ")
            .replace(SEARCH_MULTIPLE_SPACES, " ")
            .trim()
    }

    internal fun normalizeForSearch(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(SEARCH_COMBINING_MARKS, "")
            .lowercase(Locale.ROOT)
            .replace(SEARCH_NON_ALPHANUMERIC, " ")
            .trim()
    }

    suspend fun enrichMovieBackdrop(content: Content): Content {
        // Only movies without a banner are looked up; everything else returns unchanged.
        if (!content.bannerUrl.isNullOrBlank() || content.type != ContentType.MOVIE) {
            return content
        }
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("backdrop_screen_api_no_provider_fallback", "id=${content.id}")
            return content
        }
        movieBackdropCache.get(content.id)?.let { return content.copy(bannerUrl = it) }
        // Ids with a recorded miss skip the fetch.
        if (Companion.hasBackdropMiss(content.id)) return content

        val (username, password) = credentials()
        return try {
            val response = getVodInfoCached(username, password, content.id)
            val info = response.info
            // Takes the first non-blank backdrop path and trims it.
            val directBackdrop = info?.backdropPath.orEmpty().firstOrNull { it.isNotBlank() }?.trim()
            if (info != null && !directBackdrop.isNullOrBlank()) {
                movieBackdropCache.put(content.id, directBackdrop)
                // Existing description and rating take precedence over the fetched ones.
                content.copy(
                    description = content.description ?: info.plot ?: info.description,
                    bannerUrl = directBackdrop,
                    rating = content.rating ?: info.rating
                )
            } else {
                Companion.recordBackdropMiss(content.id)
                content
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, while other failures return
            // the content without recording a miss, leaving the id open to later retries.
            throw e
        } catch (e: Exception) {
            content
        }
    }

    /*
     * Builds a detailed Content for one item in stages. The screen API is tried first and its result
     * is gap-filled from TMDB. When that API returns nothing, an enabled gateway ends the lookup with
     * the input as given. Only a disabled gateway leads to the Xtream provider lookup, whose result
     * also goes to TMDB. Each stage passes a new Content copy forward, and boundedForRuntime is
     * applied before and after TMDB.
     */

    /**
     * Enriches a content item's details from the screen API. When the screen API has no
     * detail and is disabled, falls back to the Xtream provider; the result is then gap-filled
     * from TMDB.
     */
    suspend fun enrichContentDetails(content: Content): Content {
        val screenDetail = ScreenApiGateway.detail(content)
        if (screenDetail != null) {
            // Keep the stream fields already known when the screen API omits them.
            val detail = boundedForRuntime(screenDetail.copy(
                videoUrl = screenDetail.videoUrl ?: content.videoUrl,
                directSourceUrl = screenDetail.directSourceUrl ?: content.directSourceUrl,
                streamKind = screenDetail.streamKind ?: content.streamKind
            ))
            PerformanceTrace.event("detail_screen_api", "type=${content.type}, id=${content.id}")
            // LIVE items never reach TMDB, and neither do items that needsMetadataGapFill reports
            // as complete.
            if (detail.type == ContentType.LIVE || !needsMetadataGapFill(detail)) return detail
            val filled = tmdb.enrichContent(detail, detail.tmdbId)
            val bounded = boundedForRuntime(filled)
            // Content supports copy, so the changed flag compares the data-class values: true only
            // when TMDB altered some field after bounding.
            PerformanceTrace.event(
                "detail_tmdb_gap_fill",
                "type=${content.type},id=${content.id},changed=${bounded != detail}"
            )
            return bounded
        }
        // A null detail while the gateway is enabled means there is no provider fallback and no
        // TMDB call; only the input is bounded and returned.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("detail_screen_api_no_provider_fallback", "type=${content.type},id=${content.id}")
            return boundedForRuntime(content)
        }
        // Credentials are read outside the try, so a failure here propagates instead of falling
        // back to the input.
        val (username, password) = credentials()
        // Provider failures keep the original content; cancellation is propagated.
        val fallback = try {
            when (content.type) {
            ContentType.MOVIE -> {
                val info = getVodInfoCached(username, password, content.id).info
                // Blank provider fields keep the existing value, and a rating of exactly "0"
                // counts as missing. A genre string of "Drama, Comedy" becomes ["Drama",
                // "Comedy"]. The poster prefers movieImage over coverBig.
                if (info == null) content else content.copy(
                    title = info.name?.takeIf { it.isNotBlank() } ?: content.title,
                    description = info.plot?.takeIf { it.isNotBlank() }
                        ?: info.description?.takeIf { it.isNotBlank() }
                        ?: content.description,
                    year = parseMetadataYear(info.year, info.releaseDate) ?: content.year,
                    rating = info.rating?.takeIf { it.isNotBlank() && it != "0" } ?: content.rating,
                    posterUrl = info.movieImage?.takeIf { it.isNotBlank() }
                        ?: info.coverBig?.takeIf { it.isNotBlank() }
                        ?: content.posterUrl,
                    bannerUrl = info.backdropPath?.firstOrNull { it.isNotBlank() } ?: content.bannerUrl,
                    genres = info.genre?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() } ?: content.genres,
                    duration = resolveEpisodeDuration(info.duration, info.durationSeconds) ?: content.duration,
                    tmdbId = parseTmdbId(info.tmdbId) ?: content.tmdbId
                )
            }
            ContentType.SERIES -> {
                val info = getSeriesInfoCached(username, password, content.id).info
                if (info == null) content else {
                    // A parsed runtime of 45 becomes the duration "45 min"; an unparseable value
                    // keeps the existing duration.
                    val runtimeMinutes = parseRuntimeMinutes(info.episodeRunTime)
                    content.copy(
                        title = info.name?.takeIf { it.isNotBlank() } ?: info.title?.takeIf { it.isNotBlank() } ?: content.title,
                        description = info.plot?.takeIf { it.isNotBlank() }
                            ?: info.description?.takeIf { it.isNotBlank() }
                            ?: content.description,
                        year = parseMetadataYear(info.year, info.releaseDate) ?: content.year,
                        rating = info.rating?.takeIf { it.isNotBlank() && it != "0" } ?: content.rating,
                        posterUrl = info.cover?.takeIf { it.isNotBlank() } ?: content.posterUrl,
                        bannerUrl = info.backdropPath?.firstOrNull { it.isNotBlank() } ?: content.bannerUrl,
                        genres = info.genre?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() } ?: content.genres,
                        duration = runtimeMinutes?.let { "$it min" } ?: content.duration,
                        tmdbId = parseTmdbId(info.tmdbId) ?: content.tmdbId
                    )
                }
            }
            ContentType.LIVE -> content
            }
        } catch (e: CancellationException) {
            // This catch must stay before the generic one, because CancellationException is itself
            // an Exception and would otherwise be swallowed there.
            throw e
        } catch (e: Exception) {
            // Any other provider failure still proceeds to the TMDB gap-fill, using the original
            // content.
            content
        }
        // TMDB receives the bounded copy, but the id is taken from the unbounded fallback.
        val filled = tmdb.enrichContent(boundedForRuntime(fallback), fallback.tmdbId)
        return boundedForRuntime(filled)
    }

    /** Checks a stored item against the provider's current record. Returns null when the
     *  item's id now belongs to a different title or no longer exists on the server. */
    suspend fun reconcileContentIdentity(content: Content): Content? {
        // Live channels and non-positive ids are never checked and come back unchanged.
        if (content.type == ContentType.LIVE || content.id <= 0) return content
        // When the screen API returns a detail record, that record wins. Only its null playback
        // fields are filled from the stored item.
        ScreenApiGateway.detail(content)?.let { detailed ->
            PerformanceTrace.event("identity_screen_api", "type=${content.type}, id=${content.id}")
            return boundedForRuntime(detailed.copy(
                videoUrl = detailed.videoUrl ?: content.videoUrl,
                directSourceUrl = detailed.directSourceUrl ?: content.directSourceUrl,
                streamKind = detailed.streamKind ?: content.streamKind
            ))
        }
        // With the screen API enabled, the direct provider is never queried.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("identity_screen_api_no_provider_fallback", "type=${content.type},id=${content.id}")
            return content
        }
        // The lookup produces either a provider identity or a flag saying the provider has no
        // record for this id.
        val providerIdentity = try {
            val (u, p) = credentials()
            when (content.type) {
                ContentType.MOVIE -> {
                    val response = api.getVodInfo(u, p, vodId = content.id)
                    // Only responses that carry info are cached, so a record that comes back
                    // missing is never stored.
                    response.info?.let { vodInfoCache.put(content.id, response) }
                    ProviderDetailsLookup(
                        identity = response.info?.let {
                            ProviderIdentity(it.name, parseMetadataYear(it.year, it.releaseDate), parseTmdbId(it.tmdbId))
                        },
                        recordMissing = response.info == null
                    )
                }
                ContentType.SERIES -> {
                    val response = api.getSeriesInfo(u, p, seriesId = content.id)
                    // A series counts as present if it has info or at least one episode. For
                    // example, a series with null info and two episodes is cached and is not
                    // marked missing.
                    if (response.info != null || response.episodes.isNotEmpty()) {
                        seriesInfoCache.put(content.id, response)
                    }
                    ProviderDetailsLookup(
                        identity = response.info?.let {
                            ProviderIdentity(it.name ?: it.title, parseMetadataYear(it.year, it.releaseDate), parseTmdbId(it.tmdbId))
                        },
                        recordMissing = response.info == null && response.episodes.isEmpty()
                    )
                }
                ContentType.LIVE -> ProviderDetailsLookup(identity = null, recordMissing = false)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A provider failure leaves the item unchanged.
            return content
        }
        // If there is no identity but the record is not missing (for example, a series with
        // episodes and no info), nothing can be compared and the item is kept.
        val info = providerIdentity.identity ?: run {
            if (!providerIdentity.recordMissing) return content
            val freshCatalog = findFreshCatalogIdentity(content)
            // If the catalog scan failed, the item is kept rather than dropped on incomplete
            // evidence.
            if (!freshCatalog.completed) return content
            // A completed catalog scan without this id means the item was removed on the server.
            val canonical = freshCatalog.exact ?: run {
                markContentIdentityStale(content)
                PerformanceTrace.event(
                    "content_deleted_on_server",
                    "type=${content.type.name}, id=${content.id}"
                )
                return null
            }
            // The catalog entry's year is used only when it is positive, so a zero year never
            // causes a year mismatch.
            val canonicalIdentity = ProviderIdentity(
                title = canonical.title,
                year = canonical.displayYear.takeIf { it > 0 },
                tmdbId = canonical.tmdbId
            )
            if (isStrongIdentityMismatch(content, canonicalIdentity)) {
                markContentIdentityStale(content)
                PerformanceTrace.event(
                    "content_exact_catalog_mismatch",
                    "type=${content.type.name}, id=${content.id}"
                )
                return null
            }
            return content
        }
        if (!isStrongIdentityMismatch(content, info)) return content
        markContentIdentityStale(content)
        PerformanceTrace.event(
            "content_exact_id_mismatch",
            "type=${content.type.name}, id=${content.id}"
        )
        return null
    }

    /**
     * TMDB ids, when both sides have one, decide on their own: stored 100 against provider 100
     * matches even if the titles differ. Otherwise the normalized titles must be unrelated, or
     * they must be equal and the years must differ.
     */
    private fun isStrongIdentityMismatch(
        content: Content,
        provider: ProviderIdentity,
    ): Boolean {
        val storedTmdb = content.tmdbId
        val providerTmdb = provider.tmdbId
        if (storedTmdb != null && providerTmdb != null) return storedTmdb != providerTmdb
        val storedTitle = normalizeIdentityTitle(content.title)
        val providerTitle = normalizeIdentityTitle(provider.title.orEmpty())
        // Containment counts as agreement, and a blank title on either side never counts as a
        // difference. For example, "dune" against "dune part two" does not differ.
        val titleDiffers = storedTitle.isNotBlank() && providerTitle.isNotBlank() &&
            storedTitle != providerTitle && !storedTitle.contains(providerTitle) &&
            !providerTitle.contains(storedTitle)
        val yearDiffers = content.displayYear > 0 && provider.year != null &&
            content.displayYear != provider.year
        // Year only matters when the titles are equal. For example, the same title with 2021
        // against 1984 is a mismatch, but similar titles with different years are not.
        return titleDiffers || (storedTitle == providerTitle && yearDiffers)
    }

    /** Scans the provider's full catalog of the item's type for an entry with the item's exact id. */
    private suspend fun findFreshCatalogIdentity(
        original: Content,
    ): FreshCatalogIdentityLookup {
        val (u, p) = credentials()
        return try {
            val exact = when (original.type) {
                // The mapper returns null for every entry except the one whose id matches, and at
                // most one result is requested.
                ContentType.MOVIE -> parseStreamingArrayMapped(
                        api.getVodStreamsPreview(u, p, categoryId = null),
                        XtreamStream::class.java,
                        scanLimit = Int.MAX_VALUE,
                        resultLimit = 1,
                        transform = { stream: XtreamStream ->
                            if (stream.id == original.id) mapVodStream(stream) else null
                        }
                    ).firstOrNull()
                ContentType.SERIES -> parseStreamingArrayMapped(
                        api.getSeriesPreview(u, p, categoryId = null),
                        XtreamSeries::class.java,
                        scanLimit = Int.MAX_VALUE,
                        resultLimit = 1,
                        transform = { series: XtreamSeries ->
                            if (series.id == original.id) mapSeries(series) else null
                        }
                    ).firstOrNull()
                // Live items are treated as found as they are.
                ContentType.LIVE -> original
            }
            // The scan counts as completed even when exact is null. reconcileContentIdentity reads
            // that combination as a deletion on the server.
            FreshCatalogIdentityLookup(completed = true, exact = exact)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure marks the scan incomplete, and reconcileContentIdentity then leaves the
            // item as it is.
            FreshCatalogIdentityLookup(completed = false)
        }
    }

    /** Asks the screen API for the playback URL; without it, the URL is resolved locally. */
    suspend fun resolvePlaybackFromServer(content: Content): String? {
        if (!ScreenApiGateway.enabled) return resolvePlaybackUrl(content)
        // A positive sourceStreamId is preferred. For example, a sourceStreamId of 0 or null falls
        // back to content.id.
        val screenId = content.sourceStreamId?.takeIf { it > 0 } ?: content.id
        val screenType = when (content.type) {
            ContentType.MOVIE -> "vod"
            ContentType.SERIES -> "series"
            ContentType.LIVE -> "live"
        }
        // A blank URL is treated the same as no answer and gives null.
        return ScreenApiGateway.play(type = screenType, id = screenId)
            ?.url?.takeIf { it.isNotBlank() }
    }

    /**
     * Season enrichment is handed straight to the TMDB repository.
     */
    suspend fun enrichSeasonWithTmdb(content: Content, season: Season): Season {
        return tmdb.enrichSeason(content, season)
    }

    /**
     * Returns true when any display field is missing. A rating of "0" counts as missing, as does a
     * year of zero or less.
     */
    private fun needsMetadataGapFill(content: Content): Boolean {
        return content.posterUrl.isNullOrBlank() ||
            content.bannerUrl.isNullOrBlank() ||
            content.description.isNullOrBlank() ||
            content.displayYear <= 0 ||
            content.rating.isNullOrBlank() || content.rating == "0" ||
            content.duration.isNullOrBlank()
    }

    /**
     * The year field's first four characters are used when they parse, so "2019-05-01" gives 2019.
     * Otherwise the first 19xx or 20xx in the release date is used, so a null year with
     * "1999-03-31" gives 1999, and no match gives null.
     */
    private fun parseMetadataYear(year: String?, releaseDate: String?): Int? =
        year?.trim()?.take(4)?.toIntOrNull()
            ?: Regex("""(?:19|20)\d{2}""").find(releaseDate.orEmpty())?.value?.toIntOrNull()

    /*
     * Fetches a series' episode list and keeps cached provider detail responses for VOD items and
     * series, plus helpers that pick episode titles and parse TMDB ids and runtimes. getEpisodes asks
     * ScreenApiGateway first and only calls the provider with credentials when that gateway is
     * disabled. The cached getters share companion-level LRU caches and per-id mutex maps, so every
     * instance sees the same entries. Each getter checks the cache, locks the id's mutex, checks
     * again, then makes one request.
     */

    private suspend fun getVodInfoCached(username: String, password: String, contentId: Int): XtreamVodInfoResponse {
        // Fast path: a cache hit returns without touching any mutex.
        vodInfoCache.get(contentId)?.let { return it }
        // One mutex per id, so concurrent callers share a single request
        val mutex = vodInfoMutexes.getOrPut(contentId) { Mutex() }
        try {
            mutex.withLock {
                // Checked again because another caller holding this mutex may have filled the
                // cache while this one waited.
                vodInfoCache.get(contentId)?.let { return it }
                val response = api.getVodInfo(username, password, vodId = contentId)
                vodInfoCache.put(contentId, response)
                return response
            }
        } finally {
            // The two-argument remove drops the entry only while it still maps to this mutex, so a
            // newer mutex stored for the same id stays.
            vodInfoMutexes.remove(contentId, mutex)
        }
    }

    private suspend fun getSeriesInfoCached(username: String, password: String, seriesId: Int): XtreamSeriesInfo {
        seriesInfoCache.get(seriesId)?.let { return it }
        // One mutex per id, so concurrent callers share a single request
        val mutex = seriesInfoMutexes.getOrPut(seriesId) { Mutex() }
        try {
            mutex.withLock {
                // Checked again because a caller that held the lock first may already have stored
                // the response.
                seriesInfoCache.get(seriesId)?.let { return it }
                val response = api.getSeriesInfo(username, password, seriesId = seriesId)
                seriesInfoCache.put(seriesId, response)
                return response
            }
        } finally {
            seriesInfoMutexes.remove(seriesId, mutex)
        }
    }

    suspend fun getEpisodes(seriesId: Int): List<Episode> {
        val screenEpisodes = ScreenApiGateway.episodes(seriesId)
        if (screenEpisodes != null) {
            PerformanceTrace.event("episodes_screen_api", "series=$seriesId, items=${screenEpisodes.size}")
            return screenEpisodes
        }
        // The gateway is enabled but returned null, so this returns an empty list instead of
        // falling back to the provider.
        if (ScreenApiGateway.enabled) {
            PerformanceTrace.event("episodes_screen_api_no_provider_fallback", "series=$seriesId")
            return emptyList()
        }

        val (u, p) = credentials()
        val info = getSeriesInfoCached(u, p, seriesId)
        val seriesName = info.info?.name ?: info.info?.title
        // The episode list is built on Dispatchers.Default, off the caller's dispatcher.
        return withContext(Dispatchers.Default) {
            buildEpisodeList(info, seriesName, u, p)
        }
    }

    /**
     * Flattens the provider's per-season episode map into Episodes ordered by season, then number.
     * Each plays from the series stream URL with its own extension ("mp4" when missing), and takes
     * the first artwork among movie_image, cover_big, cover and still_path.
     */
    private fun buildEpisodeList(info: XtreamSeriesInfo, seriesName: String?, username: String, password: String): List<Episode> =
        info.episodes.values.flatten()
            .sortedWith(compareBy<XtreamEpisode> { it.season }.thenBy { it.number })
            .map { episode ->
                val extension = safeContainerExtension(episode.extension, "mp4")
                Episode(
                    id = episode.id,
                    number = episode.number,
                    title = resolveEpisodeTitle(episode, seriesName),
                    season = episode.season,
                    description = episode.info?.plot,
                    duration = resolveEpisodeDuration(episode.info?.duration, episode.info?.durationSeconds),
                    imageUrl = listOf(episode.info?.movieImage, episode.info?.coverBig, episode.info?.cover, episode.info?.stillPath)
                        .firstOrNull { !it.isNullOrBlank() },
                    videoUrl = streamUrl("series", username, password, episode.id, extension),
                    containerExtension = extension
                )
            }

    private fun resolveEpisodeTitle(episode: XtreamEpisode, seriesTitle: String?): String {
        val candidates = listOf(
            episode.info?.name,
            episode.info?.title,
            episode.title
        ).mapNotNull { raw ->
            raw?.trim()?.takeIf { it.isNotBlank() }
        }
        val seriesLower = seriesTitle.orEmpty().lowercase()
        // Skip titles that are only a technical SxxEyy label of the series
        return candidates.firstOrNull { value ->
            val lower = value.lowercase()
            val containsSeries = seriesLower.isBlank() || lower.contains(seriesLower)
            // With series "Dark", the candidate "Dark S01E02" is skipped and "Secrets" is kept. A
            // blank series title skips every candidate with an SxxEyy tag. When nothing is left,
            // episode 3 becomes "Episódio 3".
            if (technicalEpisodeSuffix.containsMatchIn(lower) && containsSeries) return@firstOrNull false
            true
        } ?: "Episódio ${episode.number}"
    }

    /**
     * Takes the first run of digits, so "tt0123" gives 123. No digits, or digits too large for
     * Int, give null.
     */
    private fun parseTmdbId(value: String?): Int? =
        Regex("\\d+").find(value.orEmpty())?.value?.toIntOrNull()

    internal fun parseRuntimeMinutes(raw: JsonElement?): Int? {
        if (raw == null || raw.isJsonNull) return null
        return when {
            // Zero or negative numbers give null.
            raw.isJsonPrimitive && raw.asJsonPrimitive.isNumber -> raw.asInt.takeIf { it > 0 }
            // Arrays yield their first positive item. Nested arrays or objects inside count as
            // null.
            raw.isJsonArray -> raw.asJsonArray.asSequence().mapNotNull { element ->
                parseRuntimeMinutesItem(element)
            }.firstOrNull { it > 0 }
            raw.isJsonPrimitive -> {
                // A string such as "45 min" yields 45 from its first digit run.
                val token = raw.asJsonPrimitive.asString
                    .takeIf { it.isNotBlank() }
                    ?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
                token?.takeIf { it > 0 }
            }
            else -> null
        }
    }

    private fun parseRuntimeMinutesItem(element: JsonElement?): Int? {
        if (element == null || element.isJsonNull) return null
        return when {
            element.isJsonPrimitive && element.asJsonPrimitive.isNumber ->
                element.asInt.takeIf { it > 0 }
            element.isJsonPrimitive -> {
                val token = element.asJsonPrimitive.asString
                    .takeIf { it.isNotBlank() }
                    ?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
                token?.takeIf { it > 0 }
            }
            else -> null
        }
    }

    /*
     * Serves season and category lists and formats episode durations. Seasons come from
     * ScreenApiGateway when it is enabled, otherwise from episodes grouped by buildSeasons. Categories
     * come from a shared companion cache, which is skipped on forceRefresh or when a requested type is
     * missing.
     */
    suspend fun getSeasons(seriesId: Int): List<Season> {
        if (!ScreenApiGateway.enabled) {
            val episodes = getEpisodes(seriesId)
            return withContext(Dispatchers.Default) { buildSeasons(episodes, null) }
        }
        val apiSeasons = ScreenApiGateway.seasons(seriesId)
        val apiEpisodes = ScreenApiGateway.episodes(seriesId).orEmpty()
        // Seasons are built if either call returned data; if neither did, the result is empty.
        return if (apiSeasons != null || apiEpisodes.isNotEmpty()) withContext(Dispatchers.Default) { buildSeasons(apiEpisodes, apiSeasons) } else emptyList()
    }

    suspend fun getCategories(type: String? = null, forceRefresh: Boolean = false): List<Category> {
        val target = normalizeCategoryType(type)
        val types = target?.let { setOf(it) } ?: setOf("vod", "series", "live")
        // The cache is only usable when it holds at least one category of every requested type.
        val cached = categoriesCache?.takeIf { list ->
            types.all { targetType -> list.any { normalizeCategoryType(it.type) == targetType } }
        }
        val all = cached?.takeUnless { forceRefresh } ?: ensureCategoryNames(forceRefresh, types)
        if (type == null) return all
        val normalizedType = normalizeCategoryType(type)
        // A type that does not normalize is matched against the raw type string, ignoring case.
        return if (normalizedType == null) all.filter { it.type.equals(type, ignoreCase = true) } else all.filter { normalizeCategoryType(it.type) == normalizedType }
    }

    suspend fun getHomeCategories(forceRefresh: Boolean = false): List<Category> = ensureCategoryNames(forceRefresh, setOf("vod", "series", "live"))

    fun resolveEpisodeDuration(rawDuration: String?, durationSeconds: Long?): String? {
        // For example, 3725 seconds gives h=1 and m=2, so "1h 02min"; 600 gives "10 min".
        val computed = durationSeconds?.takeIf { it > 0 }?.let { seconds ->
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            if (h > 0) "${h}h ${m.toString().padStart(2, '0')}min" else "$m min"
        }
        if (computed != null) return computed
        // Blank or zero-only raw text becomes null.
        return rawDuration.orEmpty().trim().takeUnless { it.isBlank() || zeroDuration.matches(it) }
    }

    /*
     * Loads and caches the category list shared by every repository instance, with the state kept in
     * the companion object and guarded by one coroutine mutex. A fast path outside the lock returns
     * the cache when every requested type was refreshed within 15 minutes. Otherwise the lock
     * re-checks freshness and tries the screen API. Only while that API is disabled does it fall back
     * to per-type legacy fetches with one retry. Successful paths update the cache, the per-type
     * refresh timestamps and the generation counter, which lets waiting callers see that another
     * refresh finished.
     */
    // This file shows part of the class ContentRepository. This part loads the category list for the
    // requested types: it reuses recent results, fetches from the screen API or the legacy source,
    // refreshes the caches and timestamps, and falls back to the previous list when nothing arrives.
    // Members used here and declared in other parts:
    //   private suspend fun fetchType(username: String, password: String, type: String): Pair<String, List<Category>>?
    //   internal suspend fun invalidateChangedCategoryCaches(username: String, previous: List<Category>, fresh: List<Category>)
    //   internal fun normalizeCategoryType(type: String?): String?
    //   internal fun credentials(): Pair<String, String>
    // and, in the companion object:
    //   fun categoriesWereRefreshedRecently(types: Set<String>, withinMs: Long): Boolean
    //   private fun updateCategoryPolicies(list: List<Category>, replaceAll: Boolean)
    //   private fun categoryNavigationIdentity(category: Category): String
    /**
     * Loads the categories for [requestedTypes], reusing results that were refreshed recently.
     * The screen API is tried first; the legacy per-type fetch is used only while the screen
     * API is disabled.
     */
    internal suspend fun ensureCategoryNames(forceRefresh: Boolean, requestedTypes: Set<String>): List<Category> {
        // Captured before taking the lock so a forced caller can tell whether another refresh
        // completed while it waited.
        val startedGeneration = categoriesGeneration.get()
        // 900000 ms = 15 minutes
        val freshlyReadyWithoutRefresh = categoriesWereRefreshedRecently(requestedTypes, 900_000L)
        if (!forceRefresh && freshlyReadyWithoutRefresh) {
            categoriesCache?.let { return it }
        }
        return categoriesMutex.withLock {
            // A forced refresh that waited for another refresh reuses its result
            // when that refresh completed within the last 5 seconds.
            if (forceRefresh &&
                categoriesGeneration.get() != startedGeneration &&
                categoriesWereRefreshedRecently(requestedTypes, 5_000L)
            ) {
                categoriesCache?.let { return@withLock it }
            }
            // Re-checked under the lock because another caller may have refreshed while this one
            // waited.
            if (!forceRefresh && categoriesWereRefreshedRecently(requestedTypes, 900_000L)) {
                categoriesCache?.let { return@withLock it }
            }
            val previousCategories = categoriesCache.orEmpty()
            // singleOrNull passes the type only when exactly one is requested, and null for zero
            // or several types.
            val screenCategories = ScreenApiGateway.categories(requestedTypes.singleOrNull(), forceRefresh)
            val screenList = screenCategories?.takeIf { it.isNotEmpty() }
            if (screenList != null) {
                val screenCategoriesFiltered = screenList
                    .filter(CategoryMenuPolicy::shouldExposeCategory)
                // Example: the cache holds live and vod categories and requestedTypes is {vod}.
                // The old vod entries are dropped, the new vod list is appended, and duplicates by
                // (type, id) are removed, keeping the first occurrence.
                val finalCategories = if (requestedTypes.size == 1) {
                    // A single-type refresh replaces only that type; the other
                    // types keep their previous categories.
                    val requestedType = requestedTypes.single()
                    (previousCategories.filter { normalizeCategoryType(it.type) != requestedType } + screenCategoriesFiltered)
                        .distinctBy { (normalizeCategoryType(it.type) ?: "") to it.id }
                } else {
                    screenCategoriesFiltered
                }
                // Policies are built from the unfiltered screen list, so categories hidden from
                // the menu still reach them.
                updateCategoryPolicies(screenList, replaceAll = requestedTypes.size != 1)
                categoriesCache = finalCategories
                categoriesGeneration.incrementAndGet()
                val readyAt = SystemClock.elapsedRealtime()
                requestedTypes.forEach { categoryRefreshAtMs[it] = readyAt }
                PerformanceTrace.event(
                    "categories_screen_api",
                    "types=${requestedTypes.joinToString()}, items=${screenCategoriesFiltered.size}"
                )
                return@withLock finalCategories
            }
            if (ScreenApiGateway.enabled) {
                // While the screen API is enabled there is no legacy fetch;
                // the previous categories are returned instead.
                PerformanceTrace.event(
                    "categories_screen_api_no_legacy_fetch",
                    "types=${requestedTypes.joinToString()}"
                )
                // Nothing is cached and no timestamp changes here, so the next call tries the
                // screen API again.
                return@withLock previousCategories.filter(CategoryMenuPolicy::shouldExposeCategory)
            }
            val (username, password) = credentials()
            val fetched = linkedMapOf<String, List<Category>>()
            // Entries are stored under the key returned by the fetch, while the retry check looks
            // them up by the requested type.
            requestedTypes.forEach { type ->
                fetchType(username, password, type)?.let { (key, categories) ->
                    fetched[key] = categories
                }
                val value = fetched[type]
                // One retry after a short pause when the type came back missing or empty.
                if (value == null || value.isEmpty()) {
                    // delay suspends while the mutex is held, so other callers wait through the
                    // retries.
                    delay(CATEGORY_SEQUENTIAL_RETRY_GAP_MS)
                    fetchType(username, password, type)?.let { (key, categories) ->
                        fetched[key] = categories
                    }
                }
            }
            val nonEmpty = fetched.filterValues { it.isNotEmpty() }
            // When nothing arrives, the previous list is returned even if stale; the exception is
            // thrown only when there is no previous list either.
            if (nonEmpty.isEmpty()) {
                return@withLock previousCategories.ifEmpty {
                    throw IllegalStateException("Não foi possível carregar as categorias do servidor")
                }
            }
            // Only types that returned categories get a new timestamp; the
            // others keep their old one and are retried later.
            val refreshedAt = SystemClock.elapsedRealtime()
            nonEmpty.keys.forEach { categoryRefreshAtMs[it] = refreshedAt }
            // Types are rebuilt in the fixed order live, vod, series. A type not fetched keeps its
            // previous categories, and types outside these three are dropped.
            val fresh = listOf("live", "vod", "series").flatMap { type ->
                nonEmpty[type] ?: previousCategories.filter { normalizeCategoryType(it.type) == type }
            }.distinctBy { (normalizeCategoryType(it.type) ?: "") to it.id }
            // Only categories exposed by the menu policy are kept.
            val finalCategories = fresh
                .filter(CategoryMenuPolicy::shouldExposeCategory)
            if (fresh.isEmpty()) return@withLock finalCategories.ifEmpty { previousCategories }
            // Identities are compared as sets, so reordering alone does not bump the generation.
            val previousVisible = previousCategories.map(::categoryNavigationIdentity).toSet()
            val freshVisible = finalCategories.map(::categoryNavigationIdentity).toSet()
            // Receives the unfiltered previous list and the filtered new one.
            invalidateChangedCategoryCaches(username, previousCategories, finalCategories)
            updateCategoryPolicies(nonEmpty.values.flatten(), replaceAll = false)
            categoriesCache = finalCategories
            if (previousVisible != freshVisible) {
                categoriesGeneration.incrementAndGet()
            }
            // The cache holds the filtered list, but the caller gets the previous list when that
            // filtered list is empty.
            return@withLock finalCategories.ifEmpty { previousCategories }
        }
    }

    /*
     * Fetches category lists for one content type, evicts per-category cached data when a category's
     * name changes or it disappears, and resolves a requested category to a target made up of that
     * category and all of its descendants. Fetching tries a raw response body first. It falls back to
     * a typed request only under the size rule below. Eviction and resolution share the companion
     * caches. Per-category entries there are keyed as "type:id", and preview entries add a "preview:"
     * prefix. Fuzzy matching during resolution relies on categoryNameCompatibility scores, where
     * larger means closer.
     */
    // Fetches category lists for a content type, drops cached categories that have changed,
    // resolves which category a request refers to, and scores how well category names match.
    /**
     * Only "live", "vod" and "series" map to an API pair; any other type returns null without
     * making a request.
     */
    private suspend fun fetchType(
        username: String,
        password: String,
        type: String
    ): Pair<String, List<Category>>? = when (type) {
        "live" -> fetchCategoriesSafely(
            type,
            { api.getLiveCategoriesRaw(username, password) },
            { api.getLiveCategories(username, password) }
        )
        "vod" -> fetchCategoriesSafely(
            type,
            { api.getVodCategoriesRaw(username, password) },
            { api.getVodCategories(username, password) }
        )
        "series" -> fetchCategoriesSafely(
            type,
            { api.getSeriesCategoriesRaw(username, password) },
            { api.getSeriesCategories(username, password) }
        )
        else -> null
    }

    suspend fun fetchCategoriesSafely(
        type: String,
        rawRequest: suspend () -> ResponseBody,
        typedRequest: suspend () -> List<XtreamCategory>
    ): Pair<String, List<Category>>? {
        // The typed request is only tried when the raw body had a known size of at most 2 MiB.
        var rawBodyWithinLimit = false
        // Request and parse failures both collapse to an empty list, while CancellationException
        // is rethrown so cancelling the calling coroutine still propagates.
        val rawCategories = try {
            val body = rawRequest()
            val contentLength = body.contentLength()
            // contentLength() is -1 when the size is unknown, so an unknown size counts as outside
            // the limit, just as 3,000,000 bytes would.
            if (contentLength in 0L..MAX_SAFE_CATEGORY_BODY_BYTES) {
                rawBodyWithinLimit = true
            }
            parseCategoryBody(body, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        if (rawCategories.isNotEmpty()) {
            return type to rawCategories
        }
        // If the raw request itself threw, the flag was never set, so the typed request is skipped
        // and the result is null.
        if (!rawBodyWithinLimit) {
            return null
        }
        val typedCategories = try {
            // At most 10,000 typed entries are converted, however many the response holds.
            typedRequest().asSequence().take(10000).toList().toCategories(type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        return typedCategories.takeIf { it.isNotEmpty() }?.let { type to it }
    }

    /**
     * Evicts cached content, previews, their mutexes and the stored catalog for every previous
     * category that has no fresh counterpart with the same normalized type, id and name.
     */
    suspend fun invalidateChangedCategoryCaches(
        username: String,
        previous: List<Category>,
        fresh: List<Category>
    ) {
        // With no previous list there is nothing to compare, so nothing is evicted.
        if (previous.isEmpty()) {
            return
        }
        // Fresh entries whose type does not normalize are keyed under an empty type, so they never
        // match a previous entry; for duplicate keys the last entry wins.
        val freshByKey = fresh.associateBy { category ->
            (normalizeCategoryType(category.type) ?: "") to category.id
        }
        for (category in previous) {
            val type = normalizeCategoryType(category.type) ?: continue
            val match = freshByKey[type to category.id]
            // Example: previous (vod, 5, "Action") against fresh (vod, 5, "Action Movies") differs
            // in name, so "vod:5" and "preview:vod:5" are removed.
            if (match != null && normalizeCategoryName(match.name) == normalizeCategoryName(category.name)) {
                continue
            }
            val key = "$type:${category.id}"
            contentCache.remove(key)
            previewCache.remove("preview:$key")
            contentMutexes.remove(key)
            contentMutexes.remove("preview:$key")
            catalogStore.delete(username, key)
        }
    }

    /**
     * Picks a category by id plus name, then by exact name, then by best fuzzy name score, then by
     * id alone. It then returns the chosen id together with all descendant ids and names.
     */
    internal suspend fun resolveCategoryTarget(
        type: String,
        requestedId: Int,
        requestedName: String?,
        forceRefresh: Boolean
    ): CategoryTarget {
        // The cached list is reused only when it holds at least one category of the requested
        // type.
        val cached = categoriesCache?.takeIf { list ->
            list.any { normalizeCategoryType(it.type) == type }
        }
        val categories = if (!forceRefresh && cached != null) {
            cached
        } else {
            ensureCategoryNames(forceRefresh, setOf(type))
        }
        val typed = categories.filter { normalizeCategoryType(it.type) == type }
        val normalizedRequestedName = normalizeCategoryName(requestedName.orEmpty())

        // A blank requested name lets the id alone satisfy this first match.
        val byIdAndName = typed.firstOrNull {
            it.id == requestedId &&
                (normalizedRequestedName.isBlank() || normalizeCategoryName(it.name) == normalizedRequestedName)
        }
        val byName = if (byIdAndName == null) {
            typed.firstOrNull {
                normalizedRequestedName.isNotBlank() && normalizeCategoryName(it.name) == normalizedRequestedName
            }
        } else {
            null
        }
        // Only positive scores count; on a tie, maxByOrNull keeps the first category in list
        // order.
        val byCompatibleName = if (byIdAndName == null && byName == null) {
            typed.asSequence()
                .map { it to categoryNameCompatibility(normalizedRequestedName, normalizeCategoryName(it.name)) }
                .filter { it.second > 0 }
                .maxByOrNull { it.second }
                ?.first
        } else {
            null
        }
        val chosen = byIdAndName ?: byName ?: byCompatibleName ?: typed.firstOrNull { it.id == requestedId }

        // With no match at all, the target is just the requested id and, if not blank, the
        // requested name.
        if (chosen == null) {
            return CategoryTarget(
                requestedId,
                listOf(requestedId),
                setOfNotNull(normalizedRequestedName.takeIf { it.isNotBlank() })
            )
        }

        // Collect the chosen category and all of its descendants, breadth first.
        val childrenByParent = typed.groupBy { it.parentId }
        val acceptedIds = ArrayList<Int>()
        val acceptedNames = LinkedHashSet<String>()
        val byId = typed.associateBy { it.id }
        val queue = ArrayDeque<Int>()
        // Marking ids as visited stops cycles or repeated parentId links from looping or adding an
        // id twice.
        val visited = HashSet<Int>()
        queue.add(chosen.id)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (visited.add(id)) {
                acceptedIds.add(id)
                byId[id]?.name
                    ?.let { normalizeCategoryName(it) }
                    ?.takeIf { it.isNotBlank() }
                    ?.let { acceptedNames.add(it) }
                for (child in childrenByParent[id] ?: emptyList()) {
                    queue.add(child.id)
                }
            }
        }
        return CategoryTarget(chosen.id, acceptedIds, acceptedNames)
    }

    /**
     * Scores 100 for identical names and 0 when either name is blank or neither token set contains
     * the other. Otherwise the score is shared tokens × 10 + 50 − the difference in token counts.
     * For example, "sports hd" against "sports" gives 1×10 + 50 − 1 = 59, while "news uk" against
     * "sports uk" gives 0.
     */
    fun categoryNameCompatibility(requested: String, candidate: String): Int {
        fun normalizedTokens(name: String): Set<String> =
            name.split(' ')
                .asSequence()
                .filter { it.isNotBlank() }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet()

        if (requested.isNotBlank() && candidate.isNotBlank()) {
            if (requested == candidate) {
                return 100
            }
            val requestedTokens = normalizedTokens(requested)
            val candidateTokens = normalizedTokens(candidate)
            if (requestedTokens.isNotEmpty() && candidateTokens.isNotEmpty()) {
                if (!candidateTokens.containsAll(requestedTokens) && !requestedTokens.containsAll(candidateTokens)) {
                    return 0
                }
                return (requestedTokens intersect candidateTokens).size * 10 + 50 -
                    abs(requestedTokens.size - candidateTokens.size)
            }
        }
        return 0
    }

    // This file is an excerpt of the ContentRepository class. It holds the code that loads category
    // previews from the local catalog and from streamed network responses, and the cached preview lookup.
    // Members declared in other parts of the class and used here:
    //   suspend fun <T> checkedLocal(account: String, block: suspend () -> T): T
    //   suspend fun localSnapshot(type: String, refresh: Boolean = ...): String?
    //   suspend fun getCanonicalCatalog(type: String): List<Content>
    //   fun contentBelongsToTarget(content: Content, acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean
    //   fun credentials(): Pair<String, String>
    //   private fun previewTimeBudgetMs(limit: Int): Long
    //   parseStreamingArrayMapped
    //   companion object members: cachePreview, catalogStore, isCatalogVisible, isKnownStaleIdentity

    /**
     * Returns null when there is no local snapshot account or the store read yields null, so
     * callers can fall back to another source. Otherwise it returns the stored rows that match an
     * accepted id or a normalized name. The read runs inside checkedLocal for that account.
     */
    suspend fun localCategoryRows(
        type: String,
        acceptedIds: Set<Int>,
        names: Set<String>
    ): List<Content>? {
        val account = localSnapshot(type) ?: return null
        return checkedLocal(account) {
            localCategoryRowsLoad(account, type, acceptedIds, this@ContentRepository, names).filter { content ->
                contentBelongsToTarget(content, acceptedIds, names)
            }
        }
    }

    /**
     * Chooses a source in a fixed order: a local category window (skipped when forceNetwork is
     * set), then a streamed network preview (only when previewOnly is set and limit is at most
     * 200), then local rows or the canonical catalog filtered in memory. It returns empty at once
     * for a non-positive limit or an empty id list. Every cached result is keyed by the first
     * category id, so ids [12, 7] for "vod" cache under "preview:vod:12".
     */
    suspend fun scanTopLevelCategory(
        type: String,
        categoryIds: List<Int>,
        normalizedCategoryNames: Set<String>,
        limit: Int,
        full: Boolean,
        forceNetwork: Boolean = false,
        previewOnly: Boolean = false
    ): List<Content> {
        if (limit <= 0 || categoryIds.isEmpty()) return emptyList()

        if (!forceNetwork) {
            val window = localSnapshot(type, false)?.let { account ->
                checkedLocal(account) {
                    categoryWindow(account, type, mutableMapOf(), mutableMapOf(), limit, ArrayList(), categoryIds.toSet(), normalizedCategoryNames)
                }
            }
            if (window != null) {
                // A non-empty window is returned and cached only for limits up to 200. With a
                // larger limit the window is ignored and the code falls through to the full scan
                // below.
                if (limit <= 200 && window.items.isNotEmpty()) {
                    cachePreview("preview:$type:${categoryIds.first()}", window.items)
                    return window.items
                }
                // An empty window is still the final answer for ordinary callers. A previewOnly
                // caller falls through to the network instead.
                if (limit <= 200 && !previewOnly) {
                    return window.items
                }
            }
        }

        if (previewOnly && limit <= 200) {
            val acceptedIds = categoryIds.toHashSet()

            // The shared row check: null for a row that should be dropped.
            fun accept(content: Content?): Content? =
                scanTopLevelCategoryAccept(this, acceptedIds, normalizedCategoryNames, content)

            val (username, password) = credentials()
            // Streams the provider response and keeps only the rows of the requested category.
            val selected: List<Content> = when (type) {
                "vod" -> parseStreamingArrayMapped(
                    api.getVodStreamsPreview(username, password),
                    XtreamStream::class.java,
                    Int.MAX_VALUE,
                    limit,
                    previewTimeBudgetMs(limit)
                ) { stream: XtreamStream -> accept(stream.toContent(type)) }
                "series" -> parseStreamingArrayMapped(
                    api.getSeriesPreview(username, password),
                    XtreamSeries::class.java,
                    Int.MAX_VALUE,
                    limit,
                    previewTimeBudgetMs(limit)
                ) { series: XtreamSeries -> accept(series.toContent()) }
                "live" -> parseStreamingArrayMapped(
                    api.getLiveStreamsBody(username, password),
                    XtreamStream::class.java,
                    Int.MAX_VALUE,
                    limit,
                    previewTimeBudgetMs(limit)
                ) { stream: XtreamStream -> accept(stream.toContent(type)) }
                else -> emptyList()
            }
            // The streamed result is cached even when it is empty, unlike the fallback path below,
            // which caches only non-empty selections.
            cachePreview("preview:$type:${categoryIds.first()}", selected)
            PerformanceTrace.event(
                "home_category_streamed_preview",
                "type=$type, cards=${selected.size}"
            )
            return selected
        }

        // getCanonicalCatalog is used only when localCategoryRows returns null. A non-null local
        // list is kept even if it is empty.
        val rows = localCategoryRows(type, categoryIds.toSet(), normalizedCategoryNames)
            ?: getCanonicalCatalog(type)
        // Filtering runs on the Default dispatcher. Because the sequence is lazy, take(limit)
        // stops scanning after limit matches.
        return withContext(Dispatchers.Default) {
            val acceptedIds = categoryIds.toSet()
            val selected = rows.asSequence()
                .filter { content ->
                    isCatalogVisible(content) &&
                        contentBelongsToTarget(content, acceptedIds, normalizedCategoryNames)
                }
                .take(limit)
                .toList()
            if (selected.isNotEmpty()) {
                cachePreview("preview:$type:${categoryIds.first()}", selected)
            }
            selected
        }
    }

    /**
     * Tries the cheapest source first: the preview cache, then the content cache, then the catalog
     * store's prefix read. It returns null when none of them yields a visible item. The key uses
     * the first positive id, so ids [0, 5] with type "vod" give "vod:5".
     */
    suspend fun loadCachedCategoryPreview(
        type: String,
        categoryIds: List<Int>,
        limit: Int
    ): List<Content>? {
        val categoryId = categoryIds.firstOrNull { it > 0 } ?: return null
        val key = "$type:$categoryId"

        // Cached previews are only truncated to limit. They are not rechecked for visibility.
        val cachedPreview = previewCache["preview:$key"].orEmpty().take(limit)
        if (cachedPreview.isNotEmpty()) return cachedPreview

        val cached = contentCache[key]
        // A content-cache hit is filtered for visibility, and any non-empty result is written back
        // as a preview so the next call returns at the first step.
        if (!cached.isNullOrEmpty()) {
            val selected = withContext(Dispatchers.Default) {
                cached.asSequence().filter { isCatalogVisible(it) }.take(limit).toList()
            }
            if (selected.isNotEmpty()) {
                cachePreview("preview:$key", selected)
                return selected
            }
        }

        // At least 24 rows are read even for small limits. With limit 6, up to 24 stored rows are
        // filtered and the first 6 visible ones are kept.
        val stored = catalogStore.readPrefix(
            username = credentials().first,
            key = key,
            maxAgeMs = CATALOG_TTL_MS, // 15 minutes
            limit = maxOf(limit, PREVIEW_ITEMS)
        )
        val selected = stored?.asSequence()
            ?.filter(::isCatalogVisible)
            ?.take(limit)
            ?.toList()
            ?: emptyList()
        if (selected.isNotEmpty()) {
            cachePreview("preview:$key", selected)
            return selected
        }
        return null
    }

    /*
     * Loads catalogue content from a two-level cache and from the API, and turns category, VOD, series
     * and live JSON bodies into model lists. A cached lookup tries the in-memory map under a
     * "type:categoryId" key, then the persisted store, and reorders the hit on the Default dispatcher.
     * Each fetch method first streams a preview body through a parse wrapper, and those wrappers share
     * one mapped-array parser. The full list is requested only when that preview yields nothing and
     * its length was known and small.
     */

    suspend fun loadCachedCategoryCatalog(type: String, categoryIds: List<Int>): List<Content>? {
        // Only the first positive id is used. An empty list, or one with only zero or negative
        // ids, returns null without touching either cache.
        val categoryId = categoryIds.firstOrNull { it > 0 } ?: return null
        val username = credentials().first
        // For example, type "x" with ids [0, 7, 3] gives the key "x:7".
        val key = "$type:$categoryId"
        // Stored catalogues older than 15 minutes are ignored.
        val cached = contentCache[key]
            ?: catalogStore.read(username, key, CATALOG_TTL_MS)
                ?.also { cacheContent(key, it) }
            ?: return null

        // The reordering runs on the Default dispatcher, so CPU work stays off the caller's
        // thread.
        return withContext(Dispatchers.Default) {
            cached.interleaveAliases()
        }
    }

    /**
     * Spreads versions of one title (items sharing a MovieVersions key) through the list: every
     * group's first item in list order, then every group's second, and so on; an item without a
     * key is a group of its own. [Matrix DUB, Matrix LEG, Alien, Up], the two Matrix versions
     * sharing a movieGroup, gives [Matrix DUB, Alien, Up, Matrix LEG].
     */
    private fun List<Content>.interleaveAliases(): List<Content> {
        val groups = LinkedHashMap<Any, MutableList<Content>>()
        forEachIndexed { index, item -> groups.getOrPut(MovieVersions.key(item) ?: index) { ArrayList() }.add(item) }
        val rounds = groups.values.maxOfOrNull { it.size } ?: 0
        return (0 until rounds).flatMap { round -> groups.values.mapNotNull { it.getOrNull(round) } }
    }

    private fun appendUnique(
        destination: MutableList<Content>,
        source: List<Content>,
        seen: MutableSet<Long>,
        limit: Int
    ) {
        source.forEach { item ->
            val key = (item.type.ordinal.toLong() shl 32) xor (item.id.toLong() and 0xFFFF_FFFFL)
            if (seen.add(key)) destination.add(item)
            // The size check comes after each item. Duplicates are skipped but still use up
            // iterations until the limit is reached.
            if (destination.size >= limit) return
        }
    }

    private suspend fun parseCategoryBody(body: ResponseBody, type: String): List<Category> =
        withContext(Dispatchers.IO) {
            // The body is closed by use even when parsing throws. beginArray throws if the
            // top-level value is not an array, and that exception reaches the caller.
            body.use { responseBody ->
            // 流式读取分类数组，不把整个响应放入堆内存。
            val categories = ArrayList<Category>()
            JsonReader(responseBody.charStream()).use { reader ->
                reader.beginArray()
                while (reader.hasNext()) {
                    // 跳过非对象的数组元素。
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    reader.beginObject()
                    var id: String? = null
                    var name: String? = null
                    while (reader.hasNext()) {
                        // The first value seen for either alias wins. With
                        // {"id":"3","category_id":"4"}, the id is "3".
                        when (reader.nextName()) {
                            "category_id", "id" ->
                                if (id == null) id = FlexibleNullableStringAdapter().read(reader) else reader.skipValue()
                            "category_name", "name" ->
                                if (name == null) name = FlexibleNullableStringAdapter().read(reader) else reader.skipValue()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    val categoryId = id?.trim()
                    // An entry whose id is missing or blank after trimming is dropped.
                    // {"category_id":" 9 ","category_name":" "} becomes id "9" and, by the
                    // blank-name fallback, name "9".
                    if (categoryId.isNullOrEmpty()) continue
                    categories.add(
                        Category(
                            id = categoryId.toIntOrNull() ?: continue,
                            name = name?.trim().orEmpty().ifBlank { categoryId },
                            type = type
                        )
                    )
                }
                reader.endArray()
            }
            categories
            }
        }

    /**
     * The VOD, series and live wrappers differ only in the element class and the mapping lambda.
     * All limits and options pass straight through.
     */
    internal suspend fun parseVodBody(
        body: ResponseBody,
        scanLimit: Int,
        resultLimit: Int = Int.MAX_VALUE,
        fallbackCategoryId: Int? = null,
        preserveUnassigned: Boolean = false
    ): List<Content> = parseStreamingArrayMapped(
        body,
        XtreamStream::class.java,
        scanLimit,
        resultLimit
    ) { stream -> mapVodStream(stream, fallbackCategoryId, preserveUnassigned) }

    internal suspend fun parseSeriesBody(
        body: ResponseBody,
        scanLimit: Int,
        resultLimit: Int = Int.MAX_VALUE,
        fallbackCategoryId: Int? = null,
        preserveUnassigned: Boolean = false
    ): List<Content> = parseStreamingArrayMapped(
        body,
        XtreamSeries::class.java,
        scanLimit,
        resultLimit
    ) { series -> mapSeries(series, fallbackCategoryId, preserveUnassigned) }

    internal suspend fun parseLiveBody(
        body: ResponseBody,
        scanLimit: Int,
        resultLimit: Int = Int.MAX_VALUE,
        fallbackCategoryId: Int? = null,
        preserveUnassigned: Boolean = false
    ): List<Content> = parseStreamingArrayMapped(
        body,
        XtreamStream::class.java,
        scanLimit,
        resultLimit
    ) { stream -> mapLiveStream(stream, fallbackCategoryId, preserveUnassigned) }

    /**
     * Converts one provider item and keeps it only when visible. Without preserveUnassigned (the
     * top-level lists) the catalog rule applies, which also hides items of no known category; with
     * it (a requested category) only ContentVisibilityPolicy.shouldShow decides, as in
     * VodContentMapper.
     */
    private fun mapVodStream(stream: XtreamStream, fallbackCategoryId: Int? = null, preserveUnassigned: Boolean = false): Content? =
        stream.toMovie(fallbackCategoryId)?.takeIf { mappedVisible(it, preserveUnassigned) }

    private fun mapSeries(series: XtreamSeries, fallbackCategoryId: Int? = null, preserveUnassigned: Boolean = false): Content? =
        series.toContent(fallbackCategoryId)?.takeIf { mappedVisible(it, preserveUnassigned) }

    private fun mapLiveStream(stream: XtreamStream, fallbackCategoryId: Int? = null, preserveUnassigned: Boolean = false): Content? =
        stream.toLive(fallbackCategoryId)?.takeIf { mappedVisible(it, preserveUnassigned) }

    private fun mappedVisible(content: Content, preserveUnassigned: Boolean): Boolean =
        if (preserveUnassigned) ContentVisibilityPolicy.shouldShow(content) else isCatalogVisible(content)

    suspend fun fetchVodContents(
        username: String,
        password: String,
        categoryId: Int?,
        scanLimit: Int,
        resultLimit: Int
    ): List<Content> {
        // Only a preview body of known length up to 2 MiB allows the full-list fallback below.
        var previewBodyWasComplete = false
        val streamed = try {
            val body = api.getVodStreamsPreview(
                username = username,
                password = password,
                categoryId = categoryId
            )
            // This is set before parsing, so a parse that throws can still allow the fallback. A
            // length of -1 (unknown) or 3,000,000 disables it, while 1,500,000 allows it.
            previewBodyWasComplete = body.contentLength() in 0L..MAX_SAFE_TYPED_BODY_BYTES
            // Unassigned items are preserved only when a category was requested.
            parseVodBody(body, scanLimit, resultLimit, null, categoryId != null)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            emptyList()
        }
        if (streamed.isNotEmpty()) return streamed
        if (!previewBodyWasComplete) return emptyList()

        return api.getVodStreams(
            username = username,
            password = password,
            categoryId = categoryId
        ).asSequence()
            .take(scanLimit)
            .mapNotNull(VodContentMapper(this, categoryId))
            .take(resultLimit)
            .toList()
    }

    suspend fun fetchSeriesContents(
        username: String,
        password: String,
        categoryId: Int?,
        scanLimit: Int,
        resultLimit: Int
    ): List<Content> {
        var previewBodyWasComplete = false
        // Same preview-then-fallback flow as fetchVodContents, with series endpoints and
        // mapSeries.
        val streamed = try {
            val body = api.getSeriesPreview(
                username = username,
                password = password,
                categoryId = categoryId
            )
            previewBodyWasComplete = body.contentLength() in 0L..MAX_SAFE_TYPED_BODY_BYTES
            parseSeriesBody(body, scanLimit, resultLimit, null, categoryId != null)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            emptyList()
        }
        if (streamed.isNotEmpty()) return streamed
        if (!previewBodyWasComplete) return emptyList()

        return api.getSeries(
            username = username,
            password = password,
            categoryId = categoryId
        ).asSequence()
            .take(scanLimit)
            .mapNotNull(SeriesContentMapper(this, categoryId))
            .take(resultLimit)
            .toList()
    }

    /*
     * Loads live, movie and series catalog content from the API and filters it before it is returned.
     * Live items are read first through a streaming parser, with a fallback to the decoded list only
     * in narrow cases. Stale catalogs can be recovered from the catalog store. Every response for a
     * specific category is checked against a top-level sample, so a server that ignores the category
     * filter yields nothing. Accepted items are tagged with the requested category and their
     * memberships are recorded. The caches live in the companion object, so all repository instances
     * share them.
     */

    /**
     * Fetches live contents through the streaming parser. Falls back to the decoded list endpoint
     * only when the streamed result is empty and the response body was at most 2 MiB.
     */
    private suspend fun fetchLiveContents(
        username: String,
        password: String,
        categoryId: Int?,
        scanLimit: Int,
        resultLimit: Int
    ): List<Content> {
        // Stays false when the request throws or the length is unknown. An unknown length is -1
        // and falls outside the range, which turns off the fallback.
        var smallBody = false
        val streamed = try {
            val body = api.getLiveStreamsBody(username, password, categoryId = categoryId)
            val contentLength = body.contentLength()
            smallBody = contentLength in 0L..MAX_SAFE_TYPED_BODY_BYTES
            parseLiveBody(
                body = body,
                scanLimit = scanLimit,
                resultLimit = resultLimit,
                fallbackCategoryId = null,
                preserveUnassigned = categoryId != null
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not turned into an empty
            // result and a fallback request.
            throw error
        } catch (_: Exception) {
            emptyList()
        }
        if (streamed.isNotEmpty()) return streamed
        if (!smallBody) return emptyList()
        // This call is outside the try, so its failures reach the caller.
        val legacy = api.getLiveStreams(username, password, categoryId = categoryId)
        // scanLimit caps how many raw streams are examined, and resultLimit caps the converted
        // ones. With limits of 100 and 20, the first 100 streams are scanned and the first 20 that
        // convert are kept.
        return legacy.asSequence()
            .take(scanLimit)
            .mapNotNull { stream -> stream.toLive(categoryId) }
            .take(resultLimit)
            .toList()
    }

    private suspend fun recoverStaleCatalog(
        username: String,
        key: String,
        type: String,
        categoryId: Int?
    ): List<Content> {
        // Reading is capped by item count only. A missing result becomes an empty list.
        val cached = catalogStore.readPrefix(
            username = username,
            key = key,
            maxAgeMs = Long.MAX_VALUE,
            limit = MAX_IN_MEMORY_CATALOG_ITEMS
        )
            .orEmpty()
        return validateDirectCategoryResponse(type, categoryId, cached)
    }

    private suspend fun recoverStaleCatalogPrefix(
        username: String,
        key: String,
        type: String,
        categoryId: Int?,
        limit: Int
    ): List<Content> {
        val cached = catalogStore.readPrefix(
            username = username,
            key = key,
            maxAgeMs = Long.MAX_VALUE,
            limit = maxOf(limit, PREVIEW_ITEMS)
        ).orEmpty()
        val validated = validateDirectCategoryResponse(type, categoryId, cached)
        return validated.take(limit)
    }

    /**
     * The name is resolved in order: the explicit trimmed name, then the raw category field, then
     * the first effective category id that has a known name.
     */
    internal fun XtreamStream.resolvedCategoryName(type: String): String? =
        categoryName?.trim()?.takeIf { it.isNotBlank() }
            ?: rawCategoryName(category)
            ?: effectiveCategoryIds(primaryCategoryIds, categoryIds, category)
                .firstNotNullOfOrNull { id -> this@ContentRepository.categoryName(type, id) }

    internal fun XtreamSeries.resolvedCategoryName(): String? =
        categoryName?.trim()?.takeIf { it.isNotBlank() }
            ?: rawCategoryName(category)
            ?: effectiveCategoryIds(primaryCategoryIds, categoryIds, category)
                .firstNotNullOfOrNull { id -> this@ContentRepository.categoryName("series", id) }

    internal suspend fun validateDirectCategoryResponse(
        type: String,
        requestedId: Int?,
        items: List<Content>
    ): List<Content> = withContext(Dispatchers.Default) {
        // Validation is skipped when there is no positive category id or no items.
        if (requestedId == null || requestedId <= 0 || items.isEmpty()) return@withContext items
        val topLevel = topLevelValidationSample(type)
        // A match with the top-level feed means the category filter was ignored, so nothing is
        // returned.
        if (looksLikeSameFeed(items, topLevel)) emptyList() else attachRequestedCategory(type, requestedId, items)
    }

    /**
     * Tags every item with the requested category, keeping its own positive category ids,
     * and records the observed memberships.
     */
    internal fun attachRequestedCategory(type: String, requestedId: Int, items: List<Content>): List<Content> {
        if (requestedId <= 0 || items.isEmpty()) return items
        val requestedName = categoryName(type, requestedId)
        val attached = items.map { content ->
            val memberships = LinkedHashSet<Int>()
            // The item's own primary id goes first and the requested id last. Duplicates keep
            // their first position. For example, categoryId 5, categoryIds [5,7,0] and requested 9
            // give [5,7,9].
            content.categoryId?.takeIf { it > 0 }?.let { memberships.add(it) }
            (content.categoryIds ?: emptyList()).filter { it > 0 }.forEach { memberships.add(it) }
            memberships.add(requestedId)
            rememberObservedMemberships(type, content.id, memberships)
            // An existing name or positive id is kept, and only a blank name or a missing or
            // non-positive id is replaced.
            content.copy(
                categoryName = content.categoryName?.takeIf { it.isNotBlank() } ?: requestedName,
                categoryId = content.categoryId?.takeIf { it > 0 } ?: requestedId,
                categoryIds = memberships.toList()
            )
        }
        return ContentDeduplicator.deduplicate(attached)
    }

    internal suspend fun topLevelValidationSample(type: String): List<Content> {
        val key = "$type:all"
        // The full cache is preferred over the preview cache. At most 16 items are used.
        val cached = contentCache[key] ?: previewCache["preview:$key"]
        cached?.take(CATEGORY_ENDPOINT_COMPARISON_SAMPLE)?.takeIf { it.isNotEmpty() }?.let { return it }
        return try {
            when (type) {
                "live" -> getHomeLive(CATEGORY_ENDPOINT_COMPARISON_SAMPLE)
                "vod" -> getHomeMovies(CATEGORY_ENDPOINT_COMPARISON_SAMPLE)
                "series" -> getHomeSeries(CATEGORY_ENDPOINT_COMPARISON_SAMPLE)
                else -> emptyList()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            emptyList()
        }
    }

    // A category response counts as the unfiltered feed when its leading items mostly match
    // the top-level feed, either position by position or as a set.
    internal fun looksLikeSameFeed(categoryItems: List<Content>, topLevelItems: List<Content>): Boolean {
        // Fewer than 6 comparable items never count as the same feed.
        val sampleSize = minOf(CATEGORY_ENDPOINT_COMPARISON_SAMPLE, minOf(categoryItems.size, topLevelItems.size))
        if (sampleSize < CATEGORY_ENDPOINT_MIN_COMPARISON) return false
        val categoryKeys = categoryItems.take(sampleSize).map { it.type to it.id }
        val topLevelKeys = topLevelItems.take(sampleSize).map { it.type to it.id }
        val samePosition = categoryKeys.zip(topLevelKeys).count { (first, second) -> first == second }
        val overlap = categoryKeys.toSet().intersect(topLevelKeys.toSet()).size
        val total = sampleSize.toDouble()
        // With 16 sampled items, 12 matching positions reach 0.75. Alternatively, 15 shared keys
        // give 0.9375, while 14 give only 0.875.
        return samePosition / total >= CATEGORY_ENDPOINT_ORDERED_MATCH_RATIO || overlap / total >= CATEGORY_ENDPOINT_OVERLAP_RATIO
    }

    /*
     * Turns raw Xtream categories, streams and series into the app's Category and Content models, and
     * decides which items belong to a requested category. Each conversion rejects blank names and
     * gathers an item's category ids from several sources. It then caps its text and list fields
     * through boundedForRuntime. Category ids seen for a provider item are kept in companion-level
     * maps shared by every instance, so later conversions of the same type and id inherit memberships
     * recorded earlier. Name matching compares normalized, accent-free forms, first exactly and then
     * by a compatibility score.
     */
    /**
     * Repositório central do catálogo IPTV.
     */
    /**
     * Keeps items whose category ids include requestedId and whose title is not blank, and passes
     * that list to CatalogDisplayDeduplicator.collapse.
     */
    private fun cachedCategorySlice(items: List<Content>, requestedId: Int): List<Content> =
        CatalogDisplayDeduplicator.collapse(
            items.asSequence()
                .filter { requestedId in contentCategoryIds(it) }
                .filter { it.title.isNotBlank() }
                .toList()
        )

    /**
     * An item matches when any of its category ids is accepted, or, failing that, when its
     * category name matches one of the normalized target names.
     */
    internal fun contentBelongsToTarget(content: Content, acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean =
        contentCategoryIds(content).any { it in acceptedIds } || categoryNameMatches(content.categoryName, normalizedNames)

    /**
     * Does the same check on a raw stream before conversion, using the ids from
     * effectiveCategoryIds and the category name resolved for the given type.
     */
    private fun XtreamStream.belongsToTarget(type: String, acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean =
        effectiveCategoryIds(primaryCategoryIds, categoryIds, category).any { it in acceptedIds } ||
            categoryNameMatches(resolvedCategoryName(type), normalizedNames)

    private fun XtreamSeries.belongsToTarget(acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean =
        effectiveCategoryIds(primaryCategoryIds, categoryIds, category).any { it in acceptedIds } ||
            categoryNameMatches(resolvedCategoryName(), normalizedNames)

    /**
     * Targets must already be normalized, because only the incoming name is normalized here. An
     * empty target set or a name that normalizes to blank never matches.
     */
    internal fun categoryNameMatches(rawName: String?, normalizedTargets: Set<String>): Boolean {
        if (normalizedTargets.isEmpty()) return false
        val normalized = normalizeCategoryName(rawName.orEmpty())
        if (normalized.isBlank()) return false
        // An exact normalized match returns at once, so the scoring pass runs only for names that
        // differ.
        if (normalized in normalizedTargets) return true
        // Aceita nomes parecidos quando a compatibilidade atinge o limiar mínimo.
        return normalizedTargets.any { categoryNameCompatibility(it, normalized) >= CATEGORY_NAME_COMPATIBILITY_MIN }
    }

    /**
     * Trims and lowercases the input, then maps aliases to "vod", "series" or "live". For example,
     * " Filmes " gives "vod". Null and unknown types give null.
     */
    internal fun normalizeCategoryType(type: String?): String? = when (type?.trim()?.lowercase(Locale.ROOT)) {
        "movie", "movies", "vod", "filme", "filmes" -> "vod"
        "series", "serie", "séries", "série" -> "series"
        "live", "streams", "stream" -> "live"
        else -> null
    }

    /**
     * Decomposes accented letters and strips the marks, so "  Séries: Ação " becomes "series:
     * acao" and then "series acao". Each run of characters outside a-z and 0-9 becomes one space.
     */
    internal fun normalizeCategoryName(name: String): String {
        val withoutAccents = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
        return withoutAccents.replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    /**
     * Skips a category whose trimmed name is blank or whose id is not positive. The name is capped
     * at 180 characters, and negative parentId and streamsCount values are raised to 0; a null
     * streamsCount stays null.
     */
    private fun List<XtreamCategory>.toCategories(
        type: String
    ): List<Category> = mapNotNull { cat ->
        val name = cat.name?.trim()?.take(180)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        if (cat.id <= 0) return@mapNotNull null
        Category(
            id = cat.id,
            name = name,
            type = type,
            parentId = cat.parentId.coerceAtLeast(0),
            isAdult = isAdult(cat.isAdult, name),
            streamsCount = cat.streamsCount?.coerceAtLeast(0)
        )
    }

    /**
     * A stream whose streamType is a live type becomes "live" content with a "ts" fallback
     * extension; any other stream becomes "movie" with "mp4". Memberships are always resolved
     * under "vod".
     */
    internal fun XtreamStream.toMovie(fallbackCategoryId: Int? = null): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val requestedIsTvStream = streamType?.trim()?.lowercase(Locale.ROOT) in LIVE_STREAM_TYPES
        val containerExtension = safeContainerExtension(extension, fallback = if (requestedIsTvStream) "ts" else "mp4")
        // The stream's own categoryName wins. When it is absent, the name from the raw category is
        // used, and the name of the first resolved membership is tried last.
        val resolvedCategoryName = categoryName?.trim()?.takeIf { it.isNotBlank() } ?: rawCategoryName(category)
        val memberships = resolveCategoryMemberships(
            type = "vod",
            providerId = id,
            explicitIds = effectiveCategoryIds(primaryCategoryIds, categoryIds, category),
            rawCategoryName = resolvedCategoryName,
            fallbackCategoryId = fallbackCategoryId
        )
        val finalCategoryName = resolvedCategoryName ?: memberships.firstNotNullOfOrNull { categoryName("vod", it) }
        return Content(
            id = id,
            title = title,
            posterUrl = icon?.trim()?.takeIf { it.isNotBlank() },
            rating = rating?.trim()?.takeIf { it.isNotBlank() },
            year = year?.trim()?.take(4)?.toIntOrNull(),
            directSourceUrl = ContentVisibilityPolicy.usableDirectSource(directSource),
            containerExtension = containerExtension,
            categoryName = finalCategoryName,
            categoryId = memberships.firstOrNull(),
            categoryIds = memberships.takeIf { it.isNotEmpty() },
            streamKind = if (requestedIsTvStream) "live" else "movie",
            tmdbId = parseTmdbId(tmdbId),
            addedAt = added?.trim()?.takeIf { it.isNotBlank() },
            isAdult = isAdult(isAdult, finalCategoryName)
        ).boundedForRuntime()
    }

    /**
     * Converts a stream for the catalog type it was listed under: "live" through toLive, any other
     * type through toMovie.
     */
    internal fun XtreamStream.toContent(type: String, fallbackCategoryId: Int? = null): Content? =
        if (type == "live") toLive(fallbackCategoryId) else toMovie(fallbackCategoryId)

    /**
     * Live conversion mirrors toMovie but always uses type "live", resolves memberships under
     * "live" and falls back to the "ts" extension.
     */
    internal fun XtreamStream.toLive(fallbackCategoryId: Int? = null): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val resolvedCategoryName = categoryName?.trim()?.takeIf { it.isNotBlank() } ?: rawCategoryName(category)
        val memberships = resolveCategoryMemberships(
            type = "live",
            providerId = id,
            explicitIds = effectiveCategoryIds(primaryCategoryIds, categoryIds, category),
            rawCategoryName = resolvedCategoryName,
            fallbackCategoryId = fallbackCategoryId
        )
        val finalCategoryName = resolvedCategoryName ?: memberships.firstNotNullOfOrNull { categoryName("live", it) }
        return Content(
            id = id,
            title = title,
            posterUrl = icon?.trim()?.takeIf { it.isNotBlank() },
            directSourceUrl = ContentVisibilityPolicy.usableDirectSource(directSource),
            categoryName = finalCategoryName,
            categoryId = memberships.firstOrNull(),
            categoryIds = memberships.takeIf { it.isNotEmpty() },
            streamKind = "live",
            containerExtension = safeContainerExtension(extension, fallback = "ts"),
            isAdult = isAdult(isAdult, finalCategoryName)
        ).boundedForRuntime()
    }

    /**
     * Series conversion fills plot (as the description), cover and the first non-blank backdrop.
     */
    internal fun XtreamSeries.toContent(fallbackCategoryId: Int? = null): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val resolvedCategoryName = categoryName?.trim()?.takeIf { it.isNotBlank() } ?: rawCategoryName(category)
        val memberships = resolveCategoryMemberships(
            type = "series",
            providerId = id,
            explicitIds = effectiveCategoryIds(primaryCategoryIds, categoryIds, category),
            rawCategoryName = resolvedCategoryName,
            fallbackCategoryId = fallbackCategoryId
        )
        val finalCategoryName = resolvedCategoryName ?: memberships.firstNotNullOfOrNull { categoryName("series", it) }
        return Content(
            id = id,
            title = title,
            description = plot?.trim()?.takeIf { it.isNotBlank() },
            posterUrl = cover?.trim()?.takeIf { it.isNotBlank() },
            bannerUrl = backdropPath?.firstOrNull { it.isNotBlank() },
            rating = rating?.trim()?.takeIf { it.isNotBlank() },
            year = year?.trim()?.take(4)?.toIntOrNull(),
            categoryName = finalCategoryName,
            categoryId = memberships.firstOrNull(),
            categoryIds = memberships.takeIf { it.isNotEmpty() },
            streamKind = "series",
            genres = genre?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() },
            tmdbId = parseTmdbId(tmdbId),
            addedAt = added?.trim()?.takeIf { it.isNotBlank() },
            isAdult = isAdult(isAdult, finalCategoryName)
        ).boundedForRuntime()
    }

    /**
     * Builds the ordered, de-duplicated id list whose first entry becomes the item's categoryId.
     * For example, explicit ids [5, 0, 7], observed {7, 9} and fallback 5 give [5, 7, 9].
     */
    private fun resolveCategoryMemberships(
        type: String,
        providerId: Int,
        explicitIds: List<Int>,
        rawCategoryName: String?,
        fallbackCategoryId: Int?
    ): List<Int> {
        // The linked set keeps first-seen order, so explicit ids take precedence. Observed,
        // name-derived and fallback ids follow, and non-positive ids are dropped at every step.
        val result = linkedSetOf<Int>()
        explicitIds.filter { it > 0 }.forEach(result::add)
        observedCategoryMemberships[providerMembershipKey(type, providerId)].orEmpty()
            .filter { it > 0 }
            .forEach(result::add)
        val normalizedName = normalizeCategoryName(rawCategoryName.orEmpty())
        if (normalizedName.isNotBlank()) {
            categoryIdsByNormalizedName[type].orEmpty()[normalizedName].orEmpty()
                .filter { it > 0 }
                .forEach(result::add)
        }
        if (fallbackCategoryId != null && fallbackCategoryId > 0) result.add(fallbackCategoryId)
        val bounded = result.take(MAX_CATEGORY_MEMBERSHIPS_PER_ITEM)
        // Recording the result means a later conversion of the same type and provider id also gets
        // these ids, even if its own data lacks them.
        rememberObservedMemberships(type, providerId, bounded)
        return bounded
    }

    /**
     * Caps free-text fields, lists and URLs so that a single provider record cannot carry
     * unbounded data. The JVM name keeps it apart from boundedForRuntime(content), which has the
     * same signature once compiled.
     */
    @JvmName("boundedProviderContentForRuntime")
    private fun Content.boundedForRuntime(): Content {
        val boundedDescription = description?.boundedField()
        val boundedGenres = genres.orEmpty()
            .asSequence()
            .map { it.boundedField(MAX_CONTENT_GENRE_CHARS) }
            .filter { it.isNotBlank() }
            .take(12)
            .toList()
            .ifEmpty { null }
        val boundedCast = cast.orEmpty()
            .asSequence()
            .map { it.boundedField(120) }
            .filter { it.isNotBlank() }
            .take(24)
            .toList()
            .ifEmpty { null }
        val boundedDirector = director?.boundedField(120)
        // Replay streams are limited to 16, and each is bounded on its own.
        val boundedReplayStreams = replayStreams.orEmpty().take(16).map { it.boundedForRuntime() }
        val boundedValues = listOf(
            title,
            posterUrl,
            bannerUrl,
            rating,
            duration,
            directSourceUrl,
            boundedDescription,
            categoryName,
            containerExtension,
            boundedGenres,
            boundedCast,
            boundedDirector,
            youtubeTrailer,
            boundedReplayStreams
        )
        // Compares the bounded values with the originals so the same instance is returned when
        // nothing changed, which avoids a copy. Fields listed unchanged on both sides never cause
        // a copy by themselves.
        return if (boundedValues == listOf(
                title,
                posterUrl,
                bannerUrl,
                rating,
                duration,
                directSourceUrl,
                boundedDescription,
                categoryName,
                containerExtension,
                genres,
                cast,
                director,
                youtubeTrailer,
                replayStreams
            )
        ) {
            this
        } else {
            copy(
                duration = duration?.boundedField(40),
                description = boundedDescription,
                genres = boundedGenres,
                cast = boundedCast,
                director = boundedDirector,
                replayStreams = boundedReplayStreams
            )
        }
    }

    /**
     * Caps the label at 120 characters and the replay URL at 2048 characters. A non-positive
     * duration becomes null.
     */
    private fun ContentReplayStream.boundedForRuntime(): ContentReplayStream =
        copy(
            label = label.boundedField(120),
            replayUrl = replayUrl.take(2048),
            durationSeconds = durationSeconds?.takeIf { it > 0 }
        )

    /**
     * Collapses every whitespace run into one space, trims, then truncates. For example, "  a\n\n
     * b " becomes "a b".
     */
    private fun String.boundedField(limit: Int = MAX_METADATA_FIELD_CHARS): String =
        replace(Regex("\\s+"), " ").trim().take(limit)

    /*
     * Turns loosely shaped provider category data into bounded lists of positive integer IDs and text
     * labels, and trims Content records to fixed sizes before they are used. Raw JSON goes through
     * collectCategoryIds, which recurses through primitives, arrays and objects up to depth 8, and
     * effectiveCategoryIds merges that output with ID lists that were already parsed. rawCategoryName
     * pulls a label out of the same kind of value. Both rely on normalizeJsonKey so that the companion
     * key sets match regardless of case or punctuation. Category names are looked up in a process-wide
     * map keyed by type and ID, and credentials reads the session from ApiClient, failing when it is
     * incomplete.
     */
    /**
     * Appends a positive fallback only when it is absent: [3, 4] with 9 gives [3, 4, 9], while 4,
     * 0 or null return ids unchanged. The cap of 64 drops the appended ID when ids already holds
     * 64.
     */
    private fun withFallbackCategory(ids: List<Int>, fallbackCategoryId: Int?): List<Int> =
        fallbackCategoryId
            ?.takeIf { it > 0 && ids.none { id -> id == it } }
            ?.let { (ids + it).distinct().take(64) }
            ?: ids

    /**
     * Merges sources in priority order (primary, explicit, then IDs parsed from raw JSON) and
     * keeps positives only; [2], [2, 5] and "7" give [2, 5, 7]. The first take(64) runs before
     * de-duplication, so repeats count toward that cap.
     */
    private fun effectiveCategoryIds(
        primaryCategoryIds: List<Int>?,
        explicitCategoryIds: List<Int>?,
        rawCategoryValue: JsonElement?,
    ): List<Int> = buildList {
        (primaryCategoryIds ?: emptyList())
            .plus(explicitCategoryIds ?: emptyList())
            .plus(collectCategoryIds(rawCategoryValue))
            .asSequence()
            .filter { it > 0 }
            .take(64)
            .forEach(::add)
    }.distinct().take(64)

    /** Catálogos XC podem trazer IDs em arrays, campos soltos ou IDs ocultos como chaves de um objeto. */
    private fun collectCategoryIds(element: JsonElement?, depth: Int = 0): List<Int> {
        // Depth 8 bounds the recursion, including strings that hold JSON and are parsed again one
        // level deeper.
        if (element == null || element.isJsonNull || depth >= MAX_CATEGORY_JSON_DEPTH) return emptyList()

        if (element.isJsonPrimitive) {
            val raw = runCatching { element.asJsonPrimitive.asString.trim() }
                .getOrDefault("")
                .take(MAX_PROVIDER_JSON_CHARS)
            // A numeric string is taken as one ID after truncating any fraction, so "12.7" gives
            // 12. Zero, negatives and values above Int.MAX_VALUE fall through to the checks below.
            raw.toDoubleOrNull()?.toLong()?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.let {
                return listOf(it.toInt())
            }
            return when {
                // Strings shaped like JSON arrays or objects are parsed and walked; malformed text
                // yields an empty list instead of throwing.
                raw.startsWith("[") && raw.endsWith("]") || raw.startsWith("{") && raw.endsWith("}") ->
                    runCatching { collectCategoryIds(JsonParser.parseString(raw), depth + 1) }
                        .getOrDefault(emptyList())
                        .take(64)

                // Accepts digit runs separated by comma, semicolon, pipe or slash, so "3, 7|9"
                // gives [3, 7, 9]; zeros are dropped and repeats removed.
                raw.matches(Regex("\\d+(?:\\s*[,;|/]\\s*\\d+)*")) -> Regex("\\d+")
                    .findAll(raw)
                    .mapNotNull { it.value.toIntOrNull() }
                    .filter { it > 0 }
                    .distinct()
                    .take(64)
                    .toList()

                else -> emptyList()
            }
        }

        if (element.isJsonArray) {
            // The set keeps the first occurrence of each ID across items and stops adding once 64
            // are collected.
            return buildSet {
                for (item in element.asJsonArray) {
                    if (size < 64) {
                        collectCategoryIds(item, depth + 1).asSequence()
                            .filter { it > 0 }
                            .take(64 - size)
                            .forEach(::add)
                    }
                }
            }.toList()
        }

        // Precedence is direct IDs first, then IDs found inside the values of numeric keys, then
        // the numeric keys themselves. {"5": "Drama", "8": "Action"} yields [5, 8], while {"5":
        // [3]} yields [3].
        if (element.isJsonObject) {
            val objectValue = element.asJsonObject
            val direct = LinkedHashSet<Int>()
            val objectKeyIds = LinkedHashSet<Int>()
            val nested = LinkedHashSet<Int>()
            // Starts true only for a non-empty object and turns false at the first key that is not
            // a plain decimal Int.
            var allKeysAreIds = objectValue.entrySet().isNotEmpty()
            for ((key, value) in objectValue.entrySet()) {
                val boundedKey = key.take(180)
                val normalized = normalizeJsonKey(boundedKey)
                // Digit strings too large for Int give null here, so such keys count as non-ID
                // keys.
                val keyId = boundedKey.trim().takeIf { it.matches(Regex("\\d+")) }?.toIntOrNull()
                if (keyId == null) {
                    allKeysAreIds = false
                } else if (keyId > 0 && objectKeyIds.size < 64) {
                    objectKeyIds += keyId
                }
                // Every value is walked, but its IDs are kept only under a known ID key (direct)
                // or a numeric key (nested); other keys contribute nothing.
                val ids = collectCategoryIds(value, depth + 1).asSequence().filter { it > 0 }
                val target = if (normalized in CATEGORY_ID_JSON_KEYS) {
                    direct
                } else if (keyId != null) {
                    nested
                } else {
                    null
                }
                target?.takeIf { it.size < 64 }?.let { bucket ->
                    ids.take(64 - bucket.size).forEach(bucket::add)
                }
            }
            // IDs aninhados e chaves numéricas só valem quando todas as chaves do objeto são IDs.
            return direct.ifEmpty { if (allKeysAreIds) nested else emptySet() }
                .ifEmpty { if (allKeysAreIds) objectKeyIds else emptySet() }
                .toList()
                .take(64)
        }

        return emptyList()
    }

    /**
     * Trims every text field and caps its length. Blank optional strings and empty lists become
     * null, while title stays non-null even when empty.
     */
    private fun boundedForRuntime(content: Content): Content = content.copy(
        title = content.title.trim().take(MAX_CONTENT_TITLE_CHARS),
        description = content.description?.trim()?.take(MAX_CONTENT_DESCRIPTION_CHARS)?.ifBlank { null },
        posterUrl = content.posterUrl?.trim()?.take(MAX_CONTENT_URL_CHARS)?.ifBlank { null },
        bannerUrl = content.bannerUrl?.trim()?.take(MAX_CONTENT_URL_CHARS)?.ifBlank { null },
        videoUrl = content.videoUrl?.trim()?.take(MAX_CONTENT_URL_CHARS)?.ifBlank { null },
        directSourceUrl = content.directSourceUrl?.trim()?.take(MAX_CONTENT_URL_CHARS)?.ifBlank { null },
        rating = content.rating?.trim()?.take(32)?.ifBlank { null },
        duration = content.duration?.trim()?.take(80)?.ifBlank { null },
        categoryName = content.categoryName?.trim()?.take(MAX_CONTENT_CATEGORY_CHARS)?.ifBlank { null },
        categoryIds = content.categoryIds.orEmpty()
            .asSequence().filter { it > 0 }.distinct().take(MAX_CONTENT_CATEGORY_IDS).toList()
            .takeIf { it.isNotEmpty() },
        genres = content.genres.orEmpty()
            .asSequence().map { it.trim() }.filter { it.isNotBlank() }.distinct().take(MAX_CONTENT_GENRES).toList()
            .takeIf { it.isNotEmpty() },
        containerExtension = content.containerExtension?.trim()?.take(16)?.ifBlank { null },
        addedAt = content.addedAt?.trim()?.take(64)?.ifBlank { null },
        streamKind = content.streamKind?.trim()?.take(32)?.ifBlank { null },
        epgNowTitle = content.epgNowTitle?.trim()?.take(EPG_MAX_TITLE_CHARS)?.ifBlank { null },
        epgNextTitle = content.epgNextTitle?.trim()?.take(EPG_MAX_TITLE_CHARS)?.ifBlank { null },
        epgMatchType = content.epgMatchType?.trim()?.take(32)?.ifBlank { null },
        epgLogo = content.epgLogo?.trim()?.take(MAX_CONTENT_URL_CHARS)?.ifBlank { null }
    )

    /** Extrai apenas rótulos textuais de categoria. IDs começados por [ nunca viram nome. */
    private fun rawCategoryName(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null
        // A primitive counts as a name only if it is non-blank, does not parse as a number and
        // does not start like JSON.
        if (element.isJsonPrimitive) {
            val raw = runCatching { element.asJsonPrimitive.asString.trim() }.getOrDefault("")
            return raw.takeIf {
                it.isNotBlank() && it.toDoubleOrNull() == null && !it.startsWith("[") && !it.startsWith("{")
            }?.take(180)
        }
        if (!element.isJsonObject) return null
        val objectValue = element.asJsonObject
        // The first recognized name key holding non-numeric text wins, in the object's entry
        // order.
        for ((key, value) in objectValue.entrySet()) {
            if (normalizeJsonKey(key) in CATEGORY_NAME_JSON_KEYS && value.isJsonPrimitive) {
                runCatching { value.asString.trim() }.getOrNull()
                    ?.takeIf { it.isNotBlank() && it.toDoubleOrNull() == null }
                    ?.let { return it.take(180) }
            }
        }
        // Alguns provedores usam o nome real como chave: {"Drama": [id1, id2]}.
        // Aceita somente um rótulo e IDs normalizáveis; não torna uma coleção
        // arbitrária num campo "category_name" com base na aparência.
        val entries = objectValue.entrySet().toList()
        if (entries.size != 1) return null
        val (key, value) = entries.first()
        val normalized = normalizeJsonKey(key)
        // Rejects numeric keys and wrapper names, so {"data": [1]} is not read as a category
        // called "data", while {"Drama": [1, 2]} returns "Drama".
        if (key.toIntOrNull() != null || normalized in CATEGORY_WRAPPER_FIELDS) return null
        if (collectCategoryIds(value).isEmpty()) return null
        return key.trim().take(180).takeIf { it.isNotBlank() }
    }

    /** Normaliza o formato das chaves JSON. */
    internal fun normalizeJsonKey(value: String): String = value
        .trim()
        .lowercase()
        .replace(Regex("[^a-z0-9_]+"), "")

    /**
     * Unions the single ID with the list and keeps positives only; the set removes an ID present
     * in both.
     */
    internal fun contentCategoryIds(content: Content): Set<Int> = buildSet {
        content.categoryId?.takeIf { it > 0 }?.let(::add)
        content.categoryIds.orEmpty().filter { it > 0 }.forEach(::add)
    }

    /**
     * Returns null for a null ID or when no name has been stored for that type and ID pair.
     */
    internal fun categoryName(type: String, id: Int?): String? = id?.let { categoryNames[type to it] }

    /**
     * error() throws IllegalStateException when either value is null or blank, so callers get both
     * credentials or an exception.
     */
    internal fun credentials(): Pair<String, String> {
        val username = ApiClient.username
        val password = ApiClient.password
        if (username.isNullOrBlank() || password.isNullOrBlank()) error("Sessão não autenticada")
        return username to password
    }

    /*
     * Builds stream URLs, flags adult content and coordinates catalog loading with playback.
     * withCatalogActivity counts running loads and stamps activity times, and awaitCatalogIdle polls
     * that state. persistCatalog keeps at most one cache write per user and key on a shared IO scope.
     * parseStreamingArrayMapped reads JSON arrays one element at a time, passing each object through
     * injectMapContext before Gson maps it. getOrLoadContent uses a mutex per key so callers that
     * arrive together wait for one producer run. All of this coordination state is in the companion
     * object, so every instance shares it.
     */
    /**
     * Username and password are URI-encoded so reserved characters cannot split path segments,
     * while type, id and extension are inserted as given.
     */
    fun streamUrl(type: String, username: String, password: String, id: Int, extension: String): String =
        "https://iptv.example/".removeSuffix("/")    + "/$type/${Uri.encode(username)}/${Uri.encode(password)}/$id.$extension"

    /**
     * True when the trimmed, lower-cased flag is one of the listed words, so " Yes " counts, or
     * when CategoryMenuPolicy says the category is adult; a null flag goes straight to the
     * category check.
     */
    fun isAdult(flag: String?, category: String?): Boolean =
        flag?.trim()?.lowercase() in setOf("1", "true", "yes", "y", "sim") ||
            CategoryMenuPolicy.isAdultLabel(category)

    /**
     * The counter is raised before block runs and lowered in finally, so a block that throws or is
     * cancelled still ends its load for awaitCatalogIdle.
     */
    suspend fun <T> withCatalogActivity(block: suspend () -> T): T {
        activeCatalogLoads.incrementAndGet()
        lastCatalogActivityAtMs.set(SystemClock.elapsedRealtime())
        try {
            return block()
        } finally {
            // This compare-and-set loop lowers the count but never below zero.
            while (true) {
                val current = activeCatalogLoads.get()
                if (activeCatalogLoads.compareAndSet(current, (current - 1).coerceAtLeast(0))) break
            }
            lastCatalogActivityAtMs.set(SystemClock.elapsedRealtime())
        }
    }

    // Waits until no catalog load is running and none has finished in the last 750 ms,
    // or returns at once when playback has priority.
    suspend fun awaitCatalogIdle() {
        while (true) {
            // Checks for cancellation on every pass. For example, if the last load ended at 1000
            // ms, the first check at or after 1750 ms returns.
            coroutineContext.ensureActive()
            if (playbackHasPriority()) return
            val quietForMs = SystemClock.elapsedRealtime() - lastCatalogActivityAtMs.get()
            if (activeCatalogLoads.get() == 0 && quietForMs >= CATALOG_WRITE_IDLE_MS) return
            delay(CATALOG_IDLE_POLL_MS)
        }
    }

    fun persistCatalog(username: String, key: String, contents: List<Content>) {
        // Nothing is written while playback has priority, and lists over 10,000 items are stored
        // only for keys ending in ":all".
        if (playbackHasPriority()) return
        if (!key.endsWith(":all") && contents.size > MAX_PERSISTED_CATEGORY_ITEMS) return
        val writeKey = "$username:$key"
        // A newer write for the same user and key cancels the pending one, so only the latest list
        // is stored.
        pendingCatalogWrites.remove(writeKey)?.cancel()
        // The job starts lazily so it is in the map and has its completion handler before it can
        // run; a write that finished at once would otherwise leave its entry behind.
        val job = cacheScope.launch(start = CoroutineStart.LAZY) {
            withContext(Dispatchers.IO) {
                catalogStore.write(username, key, contents)
            }
        }
        pendingCatalogWrites[writeKey] = job
        job.invokeOnCompletion {
            // The two-argument remove drops the entry only if it still maps to this job, so a
            // newer write is not evicted.
            pendingCatalogWrites.remove(writeKey, job)
        }
        job.start()
    }

    private fun previewTimeBudgetMs(limit: Int): Long = if (limit <= 12) HOME_RAIL_PREVIEW_TIME_BUDGET_MS else CATEGORY_PREVIEW_TIME_BUDGET_MS

    /**
     * Sets how many elements a preview scans. Without a category it is 6 times limit, capped at
     * 360, so 20 gives 120. With a category it is 3 times limit, kept between 180 and 720, so 20
     * gives 180 and 300 gives 720.
     */
    fun previewScanLimit(limit: Int, categoryId: Int?): Int =
        if (limit <= 0) 0
        else if (categoryId == null) (limit * PREVIEW_SCAN_MULTIPLIER).coerceAtMost(MAX_TOP_LEVEL_PREVIEW_SCAN)
        else (limit * CATEGORY_PREVIEW_SCAN_MULTIPLIER).coerceAtLeast(180).coerceAtMost(MAX_CATEGORY_PREVIEW_SCAN)

    /**
     * Stops at the end of the array, after scanLimit elements, once resultLimit results exist, or
     * when the time budget runs out. A body that is not an array gives an empty list.
     */
    internal suspend fun <T, R> parseStreamingArrayMapped(
        body: ResponseBody,
        elementClass: Class<T>,
        scanLimit: Int,
        resultLimit: Int = Int.MAX_VALUE,
        timeBudgetMs: Long = Long.MAX_VALUE,
        transform: (T) -> R?,
    ): List<R> = withContext(Dispatchers.IO) {
        body.byteStream().use { stream ->
            JsonReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                if (reader.peek() != JsonToken.BEGIN_ARRAY) return@withContext emptyList()
                reader.beginArray()
                val gson = Gson()
                val result = mutableListOf<R>()
                var index = 0
                // A budget of Long.MAX_VALUE means no deadline, and it is never added to the
                // clock.
                val deadline = if (timeBudgetMs == Long.MAX_VALUE) Long.MAX_VALUE else SystemClock.elapsedRealtime() + timeBudgetMs
                while (reader.hasNext() && index < scanLimit && result.size < resultLimit && SystemClock.elapsedRealtime() < deadline) {
                    currentCoroutineContext().ensureActive()
                    if (reader.peek() == JsonToken.BEGIN_OBJECT || reader.peek() == JsonToken.BEGIN_ARRAY) {
                        val element = JsonParser.parseReader(reader)
                        // If Gson or transform fails on an element, that element is dropped but
                        // still counts toward scanLimit.
                        runCatching {
                            gson.fromJson(injectMapContext(element, elementClass, null, null), elementClass)?.let { item ->
                                transform(item)?.let { result += it }
                            }
                        }
                    } else {
                        // Scalars and nulls are skipped but still counted.
                        reader.skipValue()
                    }
                    index++
                }
                result
            }
        }
    }

    // Adds the fallback id and name to a JSON object when none of the known keys for the element type is present.
    fun <T> injectMapContext(
        element: JsonElement,
        elementClass: Class<T>,
        fallbackId: Int?,
        fallbackName: String?,
    ): JsonElement {
        if (!element.isJsonObject) return element
        val obj = element.asJsonObject
        // An id of zero or less, or a blank name, counts as no fallback.
        val resolvedFallbackId = fallbackId?.takeIf { it > 0 }
        val resolvedFallbackName = fallbackName?.trim()?.takeIf { it.isNotBlank() }
        val idKeys = when {
            elementClass == XtreamCategory::class.java -> listOf("category_id", "categoryId", "id")
            elementClass == XtreamSeries::class.java -> listOf("series_id", "seriesId", "stream_id", "id")
            elementClass == XtreamStream::class.java -> listOf("stream_id", "streamId", "id")
            else -> emptyList()
        }
        val nameKeys = when {
            elementClass == XtreamCategory::class.java -> listOf("category_name", "categoryName", "name")
            elementClass == XtreamSeries::class.java || elementClass == XtreamStream::class.java -> listOf("name", "title")
            else -> emptyList()
        }
        // The fallback is written under the first key only when no listed key is present, so an
        // object that has "id" keeps its own value. Objects are changed in place.
        if (resolvedFallbackId != null && idKeys.isNotEmpty() && idKeys.none { obj.has(it) }) {
            obj.addProperty(idKeys.first(), resolvedFallbackId)
        }
        if (resolvedFallbackName != null && nameKeys.isNotEmpty() && nameKeys.none { obj.has(it) }) {
            obj.addProperty(nameKeys.first(), resolvedFallbackName)
        }
        return obj
    }

    /**
     * Pages start at 1, and any page below 1 is read as 1. With 25 items and limit 10, page 3
     * gives items 20 to 24 and page 4 gives an empty list.
     */
    private fun page(items: List<Content>, page: Int, limit: Int): List<Content> {
        if (limit <= 0) return emptyList()
        val from = ((page.coerceAtLeast(1) - 1) * limit).coerceAtMost(items.size)
        val to = (from + limit).coerceAtMost(items.size)
        return items.subList(from, to)
    }

    /**
     * A cached non-empty list is returned without locking. Callers that wait on the mutex check
     * the map again, so they usually reuse the list just produced. An empty result is not cached
     * and removes the key, so the next call runs the producer again.
     */
    suspend fun ConcurrentHashMap<String, List<Content>>.getOrLoadContent(key: String, producer: suspend () -> List<Content>): List<Content> {
        this[key]?.takeIf { it.isNotEmpty() }?.let { return it }
        val mutex = contentMutexes.getOrPut(key) { Mutex() }
        try {
            return mutex.withLock {
                this[key]?.takeIf { it.isNotEmpty() }?.let { return@withLock it }
                producer().also { result -> if (result.isNotEmpty()) cacheContent(key, result) else this.remove(key) }
            }
        } finally {
            // The remove succeeds only while the map still holds this mutex, which keeps the map
            // from keeping one mutex per key forever.
            contentMutexes.remove(key, mutex)
        }
    }

    /**
     * Stores an EPG snapshot with the time it was saved and a failed flag that defaults to false.
     */
    private data class CachedEpg(
        val snapshot: LiveEpgSnapshot,
        val savedAtMs: Long,
        val failed: Boolean = false,
    )

    /*
     * Keeps process-wide catalog state for the app: category lists, per-type category policy sets,
     * content and preview caches, EPG entries, per-key mutexes and background jobs, all held in the
     * companion object. Category lists come in through the two seed methods, which run under a shared
     * lock. They store only the exposed categories, advance a generation counter and rebuild per-type
     * lookup sets from the full unfiltered list. catalogMemberships then reads those sets, together
     * with memberships observed on items, to find which categories an item belongs to. clearCache
     * cancels outstanding work and returns every structure to its empty state.
     */
    internal data class CategoryTarget(
        val resolvedId: Int,
        val ids: List<Int>,
        val normalizedNames: Set<String>
    )

    /*
     * Holds process-wide catalog state for browsing and playback: content, preview and metadata
     * caches, per-type category visibility sets, and the jobs and deferred requests that load
     * catalogs. Visibility checks run ContentVisibilityPolicy first, then the blocked and visible
     * category id sets kept in the companion maps. Playback start and memory pressure share the same
     * release paths: prioritizePlayback and releaseLargeCatalogs cancel pending writes and catalog
     * loads through cancelCatalogLoads. Cache writers cap their size by evicting keys other than the
     * one just written and the per-type ":all" entries.
     */
    /**
     * All state lives in the companion, so every instance reads and writes the same caches.
     */

    /*
     * Holds catalog lists, preview lists and VOD and series details in a companion object, so every
     * repository instance shares one set of caches. Marking a title stale records its "TYPE:id" key,
     * rebuilds each cached list without items of that type and id, and evicts its details entry.
     * Titles can also be reduced to a plain form for identity matching.
     */
    private data class ProviderIdentity(val title: String?, val year: Int?, val tmdbId: Int?)
    private data class ProviderDetailsLookup(val identity: ProviderIdentity?, val recordMissing: Boolean)

    private data class FreshCatalogIdentityLookup(
        val completed: Boolean,
        val exact: Content? = null,
    )

    internal data class ParsedProgramme(
        val title: String,
        val startMs: Long?,
        val endMs: Long?,
        val markedNow: Boolean,
    )

    internal data class PreparedCatalog(
        val source: List<Content>,
        val index: CatalogTextIndex<Content>,
    )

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
         * Matched against normalized keys, so "Category-IDs" and "category_ids" both hit after
         * normalizeJsonKey strips characters outside a-z, 0-9 and underscore.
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
         * Single-key objects whose key is one of these are treated as containers, never as a
         * category label, in rawCategoryName.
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
         * Matches tags such as "s1e02" or "S01 E10" standing as whole words.
         */
        private val technicalEpisodeSuffix = Regex("\\bs\\d{1,2}\\s*e\\d{1,3}\\b", RegexOption.IGNORE_CASE)
        /**
         * Matches non-empty strings made only of zeros and colons, such as "0", "0:" or
         * "00:00:00"; it needs at least one zero.
         * Matches values made only of zeros and colons, such as "0" or "00:00:00", which count as
         * no duration.
         */
        private val zeroDuration = Regex("^(?:0+:?)+0*$")

        /**
         * Keyed by a string paired with a category id.
         * Lives in the companion, so every instance shares it; keys pair a type string with an ID,
         * so the same ID under two types can map to different names.
         * Keyed by normalized type and category id, and stores the raw category name for both
         * exposed and hidden categories.
         */
        private val categoryNames = ConcurrentHashMap<Pair<String, Int>, String>()
        /**
         * Both maps live in the companion object, so they are shared by every repository instance.
         * ConcurrentHashMap allows concurrent conversions to read and update them.
         * Maps a normalized type to normalized label to the ids of exposed categories with
         * positive ids; blank labels are left out.
         */
        private val categoryIdsByNormalizedName = ConcurrentHashMap<String, Map<String, Set<Int>>>()
        /**
         * Keyed by the "type:id" string from providerMembershipKey, and these sets only grow (to 64 ids) until
         * clearCache empties the map.
         */
        private val observedCategoryMemberships = ConcurrentHashMap<String, Set<Int>>()
        /**
         * These four per-type sets hold only positive ids; a type's entry is overwritten whenever
         * categories of that type are seeded again.
         */
        private val visibleCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val blockedCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val adultCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val hardBlockedCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        /**
         * These maps live in the companion object, so the cached content and the per-key mutexes
         * are shared by every repository instance.
         * Keyed "$type:all"; an entry is only served while canonicalLoadedAtMs holds a recent time
         * for the same key.
         * ConcurrentHashMap lets concurrent preview calls read and write these shared caches.
         * Shared content caches, keyed by "<type>:<category>" (e.g. "live:all").
         * Held in the companion, so every ContentRepository instance shares these maps; keys look
         * like "vod:all" here and "preview:vod:all" in previewCache.
         * Living in the companion object, these maps are shared by every ContentRepository
         * instance.
         * Both caches live in the companion object, so every instance shares them. Concurrent maps
         * let coroutines on different threads read and write them.
         * Keys look like "live:all". The preview cache stores the same key with a "preview:"
         * prefix.
         * Cached lists are never edited in place; a filtered list replaces the old value under the
         * same key.
         */
        internal val contentCache = ConcurrentHashMap<String, List<Content>>()
        /**
         * Keyed by "preview:<type>:<category or all>". It holds only non-empty, already-trimmed
         * lists.
         */
        internal val previewCache = ConcurrentHashMap<String, List<Content>>()
        /**
         * Holds one mutex per preview key, and it lives only while a locked load is running.
         */
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
        /**
         * LruCache evicts the least recently used entry once MAX_BACKDROP_CACHE_ITEMS (64) entries
         * are held.
         */
        private val movieBackdropCache = android.util.LruCache<Int, String>(MAX_BACKDROP_CACHE_ITEMS)
        /**
         * Insertion-ordered set that recordBackdropMiss keeps in recency order and caps at 96;
         * every access locks on the set itself because it is not thread-safe.
         */
        private val movieBackdropMisses = LinkedHashSet<Int>()
        /**
         * Holds at most 48 VOD info responses and 32 series info responses, with
         * least-recently-used eviction.
         * These caches live in the companion object, so every ContentRepository instance shares
         * them. Entries are keyed by provider id and hold at most 48 movie and 32 series detail
         * responses, with least recently used entries evicted first.
         * Capacities count entries, not bytes.
         * Each entry counts as one toward the LRU limit, and the key is the content id alone.
         */
        private val vodInfoCache = android.util.LruCache<Int, XtreamVodInfoResponse>(MAX_VOD_INFO_CACHE_ITEMS)
        private val seriesInfoCache = android.util.LruCache<Int, XtreamSeriesInfo>(MAX_SERIES_INFO_CACHE_ITEMS)
        /**
         * At most MAX_EPG_CACHE_ITEMS (180) streams, with least-recently-used eviction.
         * Shared by every instance and holds up to 180 streams; each access here is wrapped in
         * synchronized(epgCache).
         * Keeps at most 180 entries and evicts the least recently used one first.
         */
        private val epgCache = android.util.LruCache<Int, CachedEpg>(MAX_EPG_CACHE_ITEMS)
        /**
         * Holds one mutex per stream while a load is in flight, so the map only holds streams
         * currently being loaded.
         */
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
        /** Keys of the form "TYPE:id" for content that has been marked stale. */
         */
        private val staleContentIdentities = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        /**
         * AtomicLong lets threads increment and compare this counter without holding
         * categoriesMutex.
         * Bumped on every screen API refresh, but on the legacy path only when the visible
         * navigation identities change. Compared with the value a caller captured before waiting
         * on the mutex.
         * Advances whenever the visible category list changes, so callers comparing
         * navigationRevision can detect new categories.
         */
        private val categoriesGeneration = AtomicLong(0L)
        /**
         * Maps a type to the elapsedRealtime of its last successful refresh. That clock is
         * monotonic, so wall-clock changes do not affect freshness.
         * Values are elapsedRealtime timestamps per type, read by categoriesWereRefreshedRecently.
         */
        private val categoryRefreshAtMs = ConcurrentHashMap<String, Long>()

        /**
         * Volatile so the lock-free read on the fast path sees the list last written inside the
         * lock.
         * Marked volatile so a list assigned on one thread is visible to readers on other threads.
         * Holds only categories that CategoryMenuPolicy exposes, and null means nothing has been
         * seeded yet. It is volatile so that readers outside the lock see the list written inside
         * the synchronized seed methods.
         */
        @Volatile
        internal var categoriesCache: List<Category>? = null
        private val categoriesMutex = Mutex()
        /**
         * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
         * Dispatchers.IO runs them on the blocking-I/O pool.
         * Background reloads run here on the IO pool, and the SupervisorJob stops one failed
         * reload from cancelling the others.
         * SupervisorJob keeps one failed load or index job from cancelling the others in this
         * scope.
         * SupervisorJob keeps one failed cache write from cancelling the other writes.
         */
        private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        internal val catalogWriteMutex = Mutex()
        private val activeCatalogLoads = AtomicInteger(0)
        private val lastCatalogActivityAtMs = AtomicLong(0L)
        /**
         * The key is "username:key", and each key has at most one write pending.
         */
        internal val pendingCatalogWrites = ConcurrentHashMap<String, Job>()
        internal val localSearchIndexJobs = ConcurrentHashMap<String, Job>()
        /**
         * Lazy, so ZalrevanApplication.instance is first read when the store is first used, not when
         * the class loads.
         */
        internal val catalogStore: CatalogCacheStore by lazy {
            CatalogCacheStore(ZalrevanApplication.instance)
        }
        internal val localCatalog: LocalCatalogStore by lazy { LocalCatalogStore.getInstance(ZalrevanApplication.instance) }
        /**
         * Maps "account:type" to the elapsedRealtime of the last reload started, which throttles
         * repeats.
         */
        private val localRefreshAttempts = ConcurrentHashMap<String, Long>()
        /**
         * MutableStateFlow emits only when the value changes, so collectors see each new revision
         * number once.
         */
        internal val localRevision = MutableStateFlow(0L)
        /**
         * The cache lives in the companion, so every repository instance shares it; it holds at
         * most 16 pages, each for up to 5 minutes (300000 ms).
         */
        internal val navigationPages = NavigationPageCache<BrowseKey, BrowsePage>(16, 300_000L)
        internal val canonicalRequests = ConcurrentHashMap<String, kotlinx.coroutines.Deferred<List<Content>>>()
        /**
         */
        private var warmJob: Job? = null
        /**
         * Volatile so playbackHasPriority on other threads sees the latest deadline written by
         * prioritizePlayback; it is an elapsedRealtime timestamp, so 0 means no window is open.
         */
        @Volatile private var playbackPriorityUntilMs = 0L
        /**
         * One permit, so only one holder at a time can proceed past this semaphore.
         */
        internal val catalogLoadSlots = Semaphore(1)
        internal val preparedIndexes = ConcurrentHashMap<String, PreparedCatalog>()
        internal val indexMutexes = ConcurrentHashMap<String, Mutex>()
        internal val canonicalLoadedAtMs = ConcurrentHashMap<String, Long>()

        const val CATALOG_SUPPLEMENT_LANE_COUNT = 1

        /**
         * Minimum number of items read from the catalog store, so a small request still loads a
         * useful prefix.
         */
        private const val PREVIEW_ITEMS = 24
        /**
         * Fifteen minutes, in milliseconds (900,000).
         */
        private const val CATALOG_TTL_MS = 15 * 60 * 1000L

        const val MAX_METADATA_FIELD_CHARS = 2_048
        const val MAX_CATEGORY_MEMBERSHIPS_PER_ITEM = 64

        // Gives keys such as "vod:42", so the same provider id under different types is tracked
        // separately.
        fun providerMembershipKey(type: String, providerId: Int): String = "$type:$providerId"

        // Ignores non-positive provider ids and empty lists. compute merges the new ids into the
        // stored set atomically for that key, keeping existing ids first and at most 64 in total.
        fun rememberObservedMemberships(type: String, providerId: Int, ids: Iterable<Int>) {
            if (providerId <= 0 || ids.none()) return
            observedCategoryMemberships.compute(providerMembershipKey(type, providerId)) { _, current ->
                (current.orEmpty() + ids.filter { it > 0 }).take(MAX_CATEGORY_MEMBERSHIPS_PER_ITEM).toSet()
            }
        }

        /**
         * The pair changes when either value moves: after a category change, (3, 1) becomes (3, 2)
         * even though localRevision stayed 3.
         */
        internal fun navigationRevision(): Pair<Long, Long> =
            localRevision.value to categoriesGeneration.get()

        val catalogUpdates: StateFlow<Long>
            get() = localRevision

        /**
         * Running jobs are cancelled before their maps are cleared, because clearing alone would
         * only drop the references while the jobs kept running.
         */
        fun clearCache() {
            ArtworkPreloader.cancel()
            ScreenApiGateway.clearMemory()
            navigationPages.clear()
            ApiClient.cancelApiRequests()
            for (job in pendingCatalogWrites.values) {
                job.cancel()
            }
            pendingCatalogWrites.clear()
            for (job in localSearchIndexJobs.values) {
                job.cancel()
            }
            localSearchIndexJobs.clear()
            playbackPriorityUntilMs = 0L
            categoryNames.clear()
            categoryIdsByNormalizedName.clear()
            observedCategoryMemberships.clear()
            visibleCategoryIdsByType.clear()
            blockedCategoryIdsByType.clear()
            adultCategoryIdsByType.clear()
            hardBlockedCategoryIdsByType.clear()
            epgCache.evictAll()
            epgMutexes.clear()
            cancelCatalogLoads()
            preparedIndexes.clear()
            contentCache.clear()
            canonicalLoadedAtMs.clear()
            localRefreshAttempts.clear()
            previewCache.clear()
            contentMutexes.clear()
            clearMetadataMemory()
            vodInfoMutexes.clear()
            seriesInfoMutexes.clear()
            staleContentIdentities.clear()
            categoriesCache = null
            categoriesGeneration.set(0L)
            categoryRefreshAtMs.clear()
        }

        // Only fills the category cache when nothing has been loaded yet.
        fun seedCategories(categories: List<Category>) {
            // An empty list is ignored, so an empty response never wipes categories that are
            // already known.
            if (categories.isEmpty()) return
            // Both seed methods lock on categoryNames, so the cache check, the generation bump and
            // the policy rebuild happen as one step.
            synchronized(categoryNames) {
                val visible = categories.filter { CategoryMenuPolicy.shouldExposeCategory(it) }
                if (categoriesCache == null) {
                    categoriesCache = visible
                    categoriesGeneration.incrementAndGet()
                    // Policies are built from the unfiltered list so that the blocked and adult
                    // sets can include hidden categories.
                    updateCategoryPolicies(categories, replaceAll = false)
                }
            }
        }

        // Always replaces the category cache; the generation only advances when the list changed.
        fun seedAuthoritativeCategories(categories: List<Category>) {
            if (categories.isEmpty()) return
            synchronized(categoryNames) {
                val visible = categories.filter { CategoryMenuPolicy.shouldExposeCategory(it) }
                // List inequality compares the lists element by element using equals, so reseeding
                // an identical list leaves the generation unchanged.
                val changed = categoriesCache != visible
                categoriesCache = visible
                if (changed) {
                    categoriesGeneration.incrementAndGet()
                }
                updateCategoryPolicies(categories, replaceAll = false)
            }
        }

        /**
         * Builds a pipe-separated key from the fields that affect navigation; a null bouquetId is
         * written as -1 in the fourth field.
         */
        private fun categoryNavigationIdentity(category: Category): String =
            StringBuilder()
                .append(normalizeStaticCategoryType(category.type)).append('|')
                .append(category.id).append('|')
                .append(category.parentId).append('|')
                .append(category.bouquetId ?: -1).append('|')
                .append(category.isActive).append('|')
                .append(category.isAdult).append('|')
                .append(normalizeCategoryLabelStatic(category.name))
                .toString()

        private fun updateCategoryPolicies(categories: List<Category>, replaceAll: Boolean = true) {
            if (replaceAll) {
                categoryNames.clear()
                categoryIdsByNormalizedName.clear()
                visibleCategoryIdsByType.clear()
                blockedCategoryIdsByType.clear()
                adultCategoryIdsByType.clear()
                hardBlockedCategoryIdsByType.clear()
            } else {
                // In merge mode, only the names of types present in the incoming list are removed,
                // and the per-type maps below are overwritten for those same types. Types absent
                // from the list keep their earlier data.
                val changedTypes = categories.mapTo(mutableSetOf()) { normalizeStaticCategoryType(it.type) }
                categoryNames.keys
                    .filter { it.first in changedTypes }
                    .forEach(categoryNames::remove)
            }

            categories.forEach { category ->
                categoryNames[normalizeStaticCategoryType(category.type) to category.id] = category.name
            }
            // If two exposed categories of one type share a normalized label and have ids 4 and 9,
            // that label maps to {4, 9}.
            categories.groupBy { normalizeStaticCategoryType(it.type) }.forEach { (type, categories) ->
                categoryIdsByNormalizedName[type] = categories
                    .asSequence()
                    .filter { category ->
                        category.id > 0 &&
                            CategoryMenuPolicy.shouldExposeCategory(category)
                    }
                    .groupBy({ normalizeCategoryLabelStatic(it.name) }, { it.id })
                    .filterKeys { it.isNotBlank() }
                    .mapValues { (_, ids) -> ids.toSet() }
                // Visible and blocked sets split positive ids by the same shouldExposeCategory
                // test, so an id lands in exactly one of them.
                visibleCategoryIdsByType[type] = categories
                    .asSequence()
                    .filter { CategoryMenuPolicy.shouldExposeCategory(it) }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
                blockedCategoryIdsByType[type] = categories
                    .asSequence()
                    .filterNot { CategoryMenuPolicy.shouldExposeCategory(it) }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
                // Adult ids come from the flag or a known adult name, while hard-blocked ids use
                // the flag or the separate index-suppression name check.
                adultCategoryIdsByType[type] = categories
                    .asSequence()
                    .filter { it.isAdult || CategoryMenuPolicy.isAdultLabel(it.name) }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
                hardBlockedCategoryIdsByType[type] = categories
                    .asSequence()
                    .filter { it.isAdult || CategoryMenuPolicy.isHardBlockedContentCategory(it.name) }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
            }
        }

        private fun exactCategoryIdsByName(type: String, rawName: String?): Set<Int> {
            // A null name becomes empty, normalizes to blank and returns no ids; otherwise only an
            // exact normalized label match counts.
            val normalized = normalizeCategoryLabelStatic(rawName.orEmpty())
            if (normalized.isBlank()) return emptySet()
            return categoryIdsByNormalizedName[type].orEmpty()[normalized].orEmpty()
        }

        // Union of declared, observed and name-matched category ids for an item.
        private fun catalogMemberships(content: Content, type: String): Set<Int> =
            buildSet {
                // With categoryId 3, categoryIds [3, 7], observed {8} and a name match of {7}, the
                // result is {3, 7, 8}, because buildSet removes duplicates and every source skips
                // ids of zero or below.
                content.categoryId?.takeIf { it > 0 }?.let(::add)
                content.categoryIds.orEmpty().filter { it > 0 }.forEach(::add)
                observedCategoryMemberships[providerMembershipKey(type, content.id)]
                    .orEmpty()
                    .filter { it > 0 }
                    .forEach(::add)
                addAll(exactCategoryIdsByName(type, content.categoryName))
            }

        /**
         * Checks run in a fixed order: policy, then no membership hides, then any hard-blocked id
         * hides, then the visible set. A movie in categories {5, 9} with 9 blocked for "vod" is
         * hidden even when 5 is visible.
         */
        fun isCatalogVisible(content: Content): Boolean {
            if (!ContentVisibilityPolicy.shouldShow(content)) return false

            val type = when (content.type) {
                ContentType.MOVIE -> "vod"
                ContentType.SERIES -> "series"
                ContentType.LIVE -> "live"
            }
            val memberships = catalogMemberships(content, type)
            if (memberships.isEmpty()) return false

            val blocked = hardBlockedCategoryIdsByType[type].orEmpty()
            if (memberships.any(blocked::contains)) return false

            val visible = visibleCategoryIdsByType[type].orEmpty()
            // Without a known visible-category set, fall back to the category name check.
            if (visible.isEmpty()) {
                return !CategoryMenuPolicy.isBlockedCategoryName(content.categoryName, type)
            }
            return memberships.any(visible::contains)
        }

        /**
         * Maps localized aliases to the three canonical type keys; unknown values pass through
         * trimmed and lowercased, and null becomes an empty string. For example " Filmes " gives
         * "vod".
         */
        internal fun normalizeStaticCategoryType(type: String?): String =
            when (type?.trim()?.lowercase()) {
                "movie", "movies", "filme", "filmes", "vod" -> "vod"
                "series", "série", "serie", "séries" -> "series"
                "live", "stream", "streams" -> "live"
                else -> type?.trim()?.lowercase().orEmpty()
            }

        /**
         * NFD decomposition plus removing combining marks turns accented letters into plain ones,
         * then each run of other characters becomes one space, so "Séries & Novelas!" becomes
         * "series novelas".
         */
        private fun normalizeCategoryLabelStatic(value: String): String {
            val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
            return normalized.lowercase()
                .replace("[^a-z0-9]+".toRegex(), " ")
                .trim()
        }

        /**
         * True only when every requested type has a recorded refresh inside the window; an empty
         * set or a non-positive window gives false. Refreshed at 1000 with now 4000 gives age
         * 3000, which passes for withinMs 5000.
         */
        fun categoriesWereRefreshedRecently(types: Set<String>, withinMs: Long): Boolean {
            if (types.isEmpty() || withinMs <= 0L) return false
            val now = SystemClock.elapsedRealtime()
            return types.all { type ->
                val refreshedAt = categoryRefreshAtMs[type] ?: return@all false
                val age = now - refreshedAt
                age in 0..withinMs
            }
        }

        /**
         * Drops full catalogs, pages and prepared indexes but keeps previewCache and metadata, so
         * small previews survive.
         */
        fun releaseLargeCatalogs() {
            navigationPages.clear()
            pendingCatalogWrites.values.forEach { it.cancel() }
            pendingCatalogWrites.clear()
            cancelCatalogLoads()
            preparedIndexes.clear()
            contentCache.clear()
            canonicalLoadedAtMs.clear()
        }

        /**
         * The per-id mutexes are cleared together with the caches they guard.
         */
        fun clearMetadataMemory() {
            movieBackdropCache.evictAll()
            synchronized(movieBackdropMisses) {
                movieBackdropMisses.clear()
            }
            vodInfoCache.evictAll()
            seriesInfoCache.evictAll()
            vodInfoMutexes.clear()
            seriesInfoMutexes.clear()
            TmdbMetadataRepository.clearCache()
        }

        /**
         * RUNNING_LOW and higher levels, or UI_HIDDEN, drop large catalogs; BACKGROUND and higher
         * also clear metadata and shrink previews to 12 entries.
         */
        fun trimMemory(level: Int) {
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
            ) {
                releaseLargeCatalogs()
            }
            if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                clearMetadataMemory()
                trimPreviewCache(protectedKey = null, targetSize = 12)
            }
        }

        /**
         * Stores at most the first 200 items; past 36 keys it trims back to 36 while sparing the
         * key just written.
         */
        internal fun cachePreview(key: String, contents: List<Content>) {
            if (contents.isEmpty()) return
            previewCache[key] = contents.take(MAX_PREVIEW_ITEMS_PER_ENTRY)
            if (previewCache.size > MAX_PREVIEW_CACHE_ENTRIES) {
                trimPreviewCache(protectedKey = key, targetSize = MAX_PREVIEW_CACHE_ENTRIES)
            }
        }

        /**
         * Lists over 40000 items are not kept, and any earlier entry and prepared index for that
         * key are dropped. Past 3 keys, it evicts in map iteration order, skipping the new key and
         * ":all" keys; with 5 keys it removes up to 2, and the map can stay above 3 when those
         * skipped keys alone exceed it.
         */
        internal fun cacheContent(key: String, contents: List<Content>) {
            if (contents.isEmpty()) return
            if (contents.size > MAX_IN_MEMORY_CATALOG_ITEMS) {
                contentCache.remove(key)
                preparedIndexes.remove(key)
                return
            }
            contentCache[key] = contents
            if (contentCache.size > MAX_CONTENT_CACHE_ENTRIES) {
                val expendable = contentCache.keys
                    .asSequence()
                    .filter { it != key && !it.endsWith(":all") }
                    .take((contentCache.size - MAX_CONTENT_CACHE_ENTRIES).coerceAtLeast(0))
                    .toList()
                expendable.forEach { staleKey ->
                    contentCache.remove(staleKey)
                    preparedIndexes.remove(staleKey)
                }
            }
        }

        /**
         * The target never goes below 3, and protectedKey and the three ":all" previews are never
         * removed; 40 entries with target 36 remove up to 4 others.
         */
        private fun trimPreviewCache(protectedKey: String? = null, targetSize: Int = MAX_PREVIEW_CACHE_ENTRIES) {
            val minimumSize = targetSize.coerceAtLeast(3)
            if (previewCache.size <= minimumSize) return
            val protectedFallbacks = setOf("preview:vod:all", "preview:series:all", "preview:live:all")
            previewCache.keys
                .asSequence()
                .filter { it != protectedKey && it !in protectedFallbacks }
                .take((previewCache.size - minimumSize).coerceAtLeast(0))
                .toList()
                .forEach(previewCache::remove)
        }

        private fun hasBackdropMiss(contentId: Int): Boolean =
            synchronized(movieBackdropMisses) { contentId in movieBackdropMisses }

        /**
         * Removing then re-adding moves the id to the end, so the iterator's first element is
         * always the oldest and is evicted while the set exceeds 96.
         */
        private fun recordBackdropMiss(contentId: Int) {
            synchronized(movieBackdropMisses) {
                movieBackdropMisses.remove(contentId)
                movieBackdropMisses.add(contentId)
                while (movieBackdropMisses.size > MAX_BACKDROP_MISSES) {
                    movieBackdropMisses.iterator().also { iterator ->
                        iterator.next()
                        iterator.remove()
                    }
                }
            }
        }

        /**
         * The deadline only moves forward: a later 5-second call cannot shorten an earlier
         * 30-second window, and negative windows count as 0.
         */
        fun prioritizePlayback(windowMs: Long = 30_000L) {
            ArtworkPreloader.cancel()
            cancelCatalogLoads()
            val until = SystemClock.elapsedRealtime() + windowMs.coerceAtLeast(0L)
            if (until > playbackPriorityUntilMs) playbackPriorityUntilMs = until
            ApiClient.cancelApiRequests()
            pendingCatalogWrites.values.forEach { it.cancel() }
            pendingCatalogWrites.clear()
        }

        /**
         * Only ":all" writes are cancelled; remove(key, job) deletes the entry only if it still
         * maps to that same job, so a replacement registered meanwhile survives.
         */
        fun prioritizeHome() {
            pendingCatalogWrites.entries
                .filter { it.key.endsWith(":all") }
                .forEach { (key, job) ->
                    job.cancel()
                    pendingCatalogWrites.remove(key, job)
                }
        }

        /**
         * The lock on canonicalRequests makes cancelling and clearing one step for other code that
         * locks the same map.
         */
        fun cancelCatalogLoads() {
            warmJob?.cancel()
            warmJob = null
            synchronized(canonicalRequests) {
                canonicalRequests.values.forEach { it.cancel() }
                canonicalRequests.clear()
            }
        }

        internal fun playbackHasPriority(): Boolean =
            SystemClock.elapsedRealtime() < playbackPriorityUntilMs

        /**
         * Usable direct sources win, videoUrl before directSourceUrl; a YouTube page link in
         * either gives null instead of a built URL. Otherwise it needs non-blank credentials and
         * builds a typed path, with series always null here. Movie id 42 with extension "MKV" ends
         * in "/movie/<user>/<pass>/42.mkv".
         */
        fun resolvePlaybackUrl(content: Content): String? {
            ContentVisibilityPolicy.usableDirectSource(content.videoUrl)?.let { return it }
            ContentVisibilityPolicy.usableDirectSource(content.directSourceUrl)?.let { return it }
            if (ContentVisibilityPolicy.isYoutubePageUrl(content.videoUrl) ||
                ContentVisibilityPolicy.isYoutubePageUrl(content.directSourceUrl)
            ) {
                return null
            }

            val username = ApiClient.getUsername()?.takeIf { it.isNotBlank() } ?: return null
            val password = ApiClient.getPassword()?.takeIf { it.isNotBlank() } ?: return null
            val base = "https://media-server.example/".removeSuffix("/")

            return when (content.type) {
                ContentType.MOVIE -> {
                    val ext = safeContainerExtension(content.containerExtension, "mp4")
                    "$base/movie/${Uri.encode(username)}/${Uri.encode(password)}/${content.id}.$ext"
                }

                ContentType.SERIES -> null

                ContentType.LIVE -> {
                    val ext = safeContainerExtension(content.containerExtension, "ts")
                    "$base/live/${Uri.encode(username)}/${Uri.encode(password)}/${content.id}.$ext"
                }
            }
        }

        /**
         * Keeps only the segment after the last slash, before any query, without a leading dot,
         * and accepts it only if it is 2 to 8 lowercase letters or digits. ".MKV" gives "mkv",
         * while "video.mp4" keeps its dot, fails the pattern and yields the fallback.
         */
        internal fun safeContainerExtension(raw: String?, fallback: String): String {
            val clean = raw.orEmpty()
                .trim()
                .substringBefore('?')
                .substringAfterLast('/')
                .removePrefix(".")
                .lowercase()
            return clean.takeIf { it.matches(Regex("[a-z0-9]{2,8}")) } ?: fallback
        }

        fun isKnownStaleIdentity(content: Content): Boolean =
            staleContentIdentities.contains(contentIdentityKey(content))

        /**
         * Seeing content here removes its stale mark as a side effect. Unlike isCatalogVisible,
         * empty memberships pass and the visible set is ignored; only hard-blocked ids hide.
         * Memberships merge a positive categoryId, positive categoryIds and ids matched by
         * category name.
         */
        fun isScreenApiVisible(content: Content): Boolean {
            staleContentIdentities.remove(contentIdentityKey(content))
            if (!ContentVisibilityPolicy.shouldShow(content)) return false

            val type = when (content.type) {
                ContentType.MOVIE -> "vod"
                ContentType.SERIES -> "series"
                ContentType.LIVE -> "live"
            }
            val memberships = buildSet {
                content.categoryId?.takeIf { it > 0 }?.let(::add)
                content.categoryIds.orEmpty().filter { it > 0 }.forEach(::add)
                addAll(exactCategoryIdsByName(type, content.categoryName))
            }
            val blocked = hardBlockedCategoryIdsByType[type].orEmpty()
            if (memberships.isNotEmpty() && memberships.any(blocked::contains)) return false

            return true
        }

        internal data class BrowseKey(
            val localAccount: String,
            val topLevelType: String?,
            val categoryType: String?,
            val categoryId: Int?,
            val categoryName: String?,
            val keywords: List<String>?,
            val limit: Int,
        )

        fun resolveKnownContentIdentity(content: Content): Content {
            return content
        }

        /**
         * Records the content as stale, drops it from the catalog and preview caches
         * and evicts its cached VOD or series details.
         */
        private fun markContentIdentityStale(content: Content) {
            staleContentIdentities.add(contentIdentityKey(content))
            // Iterating a ConcurrentHashMap while replacing values does not throw, and a list is
            // rewritten only when something was actually removed.
            for ((key, value) in contentCache.entries) {
                val list = removeStale(content, value)
                if (list.size != value.size) {
                    contentCache[key] = list
                }
            }
            for ((key, value) in previewCache.entries) {
                val list = removeStale(content, value)
                if (list.size != value.size) {
                    previewCache[key] = list
                }
            }
            // Only movies and series have details caches, so other types are only dropped from the
            // lists.
            when (content.type) {
                ContentType.MOVIE -> vodInfoCache.remove(content.id)
                ContentType.SERIES -> seriesInfoCache.remove(content.id)
                else -> Unit
            }
        }

        /**
         * A movie with id 42 gives "MOVIE:42".
         */
        private fun contentIdentityKey(content: Content): String =
            "${content.type.name}:${content.id}"

        /**
         * "Amélie (2001)" becomes "amelie": NFD splits é into e plus a mark, the mark is removed,
         * the standalone year 1900–2099 becomes a space, and punctuation runs collapse before
         * trimming.
         */
        private fun normalizeIdentityTitle(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(SEARCH_COMBINING_MARKS, "")
                .lowercase(Locale.ROOT)
                .replace("\\b(?:19|20)\\d{2}\\b".toRegex(), " ")
                .replace(SEARCH_NON_ALPHANUMERIC, " ")
                .trim()

        /**
         * Builds a new list in the original order that keeps every item differing from content in
         * type or id.
         */
        private fun removeStale(content: Content, list: List<Content>): List<Content> {
            val stale = mutableListOf<Content>()
            for (item in list) {
                if (item.type != content.type || item.id != content.id) stale += item
            }
            return stale
        }
    }
}

/**
 * Caps string values before collectCategoryIds tests them or parses them again as JSON.
 */
private const val MAX_PROVIDER_JSON_CHARS = 32_768

