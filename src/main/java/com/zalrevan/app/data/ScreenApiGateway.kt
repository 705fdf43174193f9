/*
 * Wraps the screen API service with session handling, short-lived in-memory caches and tolerant
 * JSON parsing. Most public methods go through authorizedCallWithReauth, which uses ensureSession
 * to make sure a bearer token exists for the current ApiClient username, runs the request through
 * tryRaw, and on an HTTP 401 drops the token, logs in again and retries once. Home, home v8,
 * categories, today's games, details and recommendations are stored as Timed entries and reused
 * within their TTL, with mutexes so that waiting callers share one fetch. Catalog and search
 * paging turn offsets into server cursors kept in pageCursors. clearMemory drops cached data, and
 * clearSession also drops the token and its owner.
 */
package com.zalrevan.app.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Episode
import com.zalrevan.app.util.PerformanceTrace
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * A single process-wide instance, so every cache, cursor and the token are shared by all callers;
 * tokenOwner is what ties the token to one username.
 */
object ScreenApiGateway {
    private const val DEFAULT_BASE_URL = com.zalrevan.app.BuildConfig.SCREEN_API_BASE_URL
    /**
     * A cache entry is fresh while now minus savedAt is at most its TTL. For example, home saved
     * at 100_000 ms is reused through 120_000 and fetched again at 120_001.
     */
    private const val HOME_TTL_MS = 20_000L
    private const val CATEGORIES_TTL_MS = 60_000L
    private const val TODAY_GAMES_TTL_MS = 60_000L
    private const val DETAIL_TTL_MS = 60_000L
    private const val RECOMMENDATIONS_TTL_MS = 300_000L

    /**
     * Pairs a cached value with the System.currentTimeMillis reading taken when it was stored;
     * every freshness check below compares against savedAt.
     */
    private data class Timed<T>(val value: T, val savedAt: Long)

    private val gson = Gson()
    private val sportsMemory = SportsAgendaMemory()
    internal val baseUrl: String = DEFAULT_BASE_URL.trim().ifBlank { "" }.let { value ->
        if (value.endsWith("/")) value else "$value/"
    }
    /**
     * Built on first access by ScreenApiServiceFactory. While it is null, each method below
     * returns null without making a request.
     */
    internal val service: ScreenApiService? by lazy(ScreenApiServiceFactory)

    /**
     * True only for an https base URL.
     */
    val enabled: Boolean get() = baseUrl.startsWith("https://")
    private val authMutex = Mutex()
    /**
     * Used only while tokenOwner equals the current ApiClient username. Volatile makes a write
     * from one coroutine visible to others, but the pair is also written outside authMutex.
     */
    @Volatile internal var bearerToken: String? = null
    @Volatile private var tokenOwner: String? = null
    /**
     * Maps a page key such as "catalog:<type>:<category>:<offset>:<limit>" to the server cursor
     * that fetches the page starting at that offset.
     */
    private val pageCursors = ConcurrentHashMap<String, String>()
    private val detailCache = ConcurrentHashMap<String, Timed<Content>>()
    private val recommendationsCache = ConcurrentHashMap<String, Timed<List<Content>>>()
    /**
     * One mutex per recommendations cache key, created on first use and dropped by clearMemory.
     */
    private val recommendationMutexes = ConcurrentHashMap<String, Mutex>()

    private val homeMutex = Mutex()
    @Volatile private var homeCache: Timed<ScreenHomeResponse>? = null
    private val homeV8Mutex = Mutex()
    @Volatile private var homeV8Cache: Timed<ScreenHomeV8Response>? = null

    private val categoryMutex = Mutex()
    @Volatile private var categoryCache: Timed<List<Category>>? = null

    private val todayGamesMutex = Mutex()
    @Volatile private var todayGamesCache: Timed<ScreenTodayGamesResponse>? = null

    /**
     * Reads the agenda that footballAgenda stored for the current username, with no network call.
     */
    fun cachedSportsAgenda(): FootballAgenda? = sportsMemory.get(ApiClient.username)
    /**
     * Explicit login. The response is returned even when it is inactive, and failures become null.
     * A token is adopted only if the account is active and the token is non-blank, and the page
     * cursors are cleared at the same time.
     */
    suspend fun authenticate(username: String, password: String): ScreenAuthResponse? {
        val api = service ?: return null
        return tryCall("screen_auth") { api.authenticate(ScreenAuthRequest(username, password)) }?.also { response ->
            if (response.active && !response.token.isNullOrBlank()) {
                bearerToken = response.token
                tokenOwner = username
                pageCursors.clear()
            }
        }
    }

    /**
     * Unlike the other calls, this one is not wrapped in tryCall: a non-success status throws
     * HttpException, and transport errors propagate to the caller.
     */
    suspend fun authenticateForPlayback(username: String, password: String): PlaybackAuthResponse? {
        val api = service ?: return null
        val response = api.authenticateForPlayback(ScreenAuthRequest(username, password))
        if (!response.isSuccessful) throw HttpException(response)
        val body = response.body() ?: return null
        // Parses the HTTP Date header strictly with the US locale. A missing or unparseable header
        // leaves serverTimeMs null.
        val serverTimeMs = response.headers()["Date"]?.let { date ->
            runCatching {
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { isLenient = false }.parse(date)?.time
            }.getOrNull()
        }
        // Fields are read only when they hold the expected JSON primitive type. A missing or
        // non-boolean "active" counts as false.
        val token = body.get("token")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        val active = body.get("active")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true
        // The token replaces the session token only when these credentials match the current
        // ApiClient ones, so authenticating another account for playback leaves the session
        // untouched.
        if (active && !token.isNullOrBlank() && ApiClient.username == username && ApiClient.password == password) {
            bearerToken = token
            tokenOwner = username
        }
        // For example, a header time of ...:05.000 is reported as ...:05.999.
        return PlaybackAuthResponse(body, serverTimeMs?.plus(999))
    }

    /**
     * Returns true when a usable token exists for the current credentials, logging in if needed.
     * Blank credentials or a missing service return false.
     */
    private suspend fun ensureSession(): Boolean {
        val api = service ?: return false
        val username = ApiClient.username?.takeIf(String::isNotBlank) ?: return false
        val password = ApiClient.password?.takeIf(String::isNotBlank) ?: return false
        // This fast path avoids the lock when the token already belongs to this user.
        if (!bearerToken.isNullOrBlank() && tokenOwner == username) return true
        return authMutex.withLock {
            // The check is repeated under the lock, because a coroutine that was waiting may find
            // that another one has already logged in.
            if (!bearerToken.isNullOrBlank() && tokenOwner == username) return@withLock true
            // A failed or inactive login yields false rather than an exception.
            val response = tryCall("screen_session_refresh") { api.authenticate(ScreenAuthRequest(username, password)) }
            if (response?.active == true && !response.token.isNullOrBlank()) {
                bearerToken = response.token
                tokenOwner = username
                true
            } else false
        }
    }

    /**
     * Unlike authorizedCallWithReauth, a 401 here ends as null with no new login or retry.
     */
    private suspend fun <T> authorizedCall(name: String, block: suspend (ScreenApiService) -> T): T? {
        val api = service ?: return null
        if (!ensureSession()) return null
        return tryCall(name) { block(api) }
    }

    /**
     * force skips both cache reads, but the fresh response is still cached.
     */
    suspend fun home(limit: Int = 10, force: Boolean = false): ScreenHomeResponse? {
        if (!force) homeCache?.takeIf { System.currentTimeMillis() - it.savedAt <= HOME_TTL_MS }?.let { return it.value }
        homeMutex.withLock {
            // The second check after taking the lock lets coroutines queued behind a fetch reuse
            // its result.
            if (!force) homeCache?.takeIf { System.currentTimeMillis() - it.savedAt <= HOME_TTL_MS }?.let { return it.value }
            return authorizedCallWithReauth("screen_home") { it.home(limit) }?.also { response ->
                homeCache = Timed(response, System.currentTimeMillis())
                // An empty category list does not replace the category cache.
                if (response.categories.isNotEmpty()) categoryCache = Timed(response.categories, System.currentTimeMillis())
            }
        }
    }

    /**
     * Home v8: a resposta bruta e convertida em ScreenHomeV8Response fora da thread principal.
     */
    suspend fun homeV8(force: Boolean = false): ScreenHomeV8Response? {
        // A null parse result is not cached, so the next call fetches again.
        if (!force) homeV8Cache?.takeIf { System.currentTimeMillis() - it.savedAt <= HOME_TTL_MS }?.let { return it.value }
        homeV8Mutex.withLock {
            if (!force) homeV8Cache?.takeIf { System.currentTimeMillis() - it.savedAt <= HOME_TTL_MS }?.let { return it.value }
            val root = authorizedCallWithReauth("screen_home_v8") { it.homeV8() } ?: return null
            // Parsing runs on the Default dispatcher, and the mutex stays held until parsing
            // finishes.
            return withContext(Dispatchers.Default) {
                parseHomeV8(root)?.also { parsed ->
                    homeV8Cache = Timed(parsed, System.currentTimeMillis())
                }
            }
        }
    }

    /**
     * The version defaults to 8 when absent or non-numeric. Sections may come as an array, where
     * each item supplies its own key, or as an object, where the entry name is the fallback key. A
     * response with no usable section returns null, and homeV8 then treats it as a failure.
     */
    internal fun parseHomeV8(root: JsonObject): ScreenHomeV8Response? {
        val version = root.intValue("version") ?: 8
        val architecture = root.stringValue("architecture")
        // The first of these names whose value is an array wins. For example, if "featured" is an
        // object and "hero" is an array, "hero" is used.
        val featured = root.arrayValue("featured", "hero", "banners")
            ?.mapNotNull(::parseContent)
            .orEmpty()
        val sections = when {
            root.get("sections")?.isJsonArray == true -> root.get("sections").asJsonArray.mapNotNull { element ->
                element.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let { item ->
                    parseHomeSection(key = null, obj = item)
                }
            }
            root.get("sections")?.isJsonObject == true -> root.get("sections").asJsonObject.entrySet().mapNotNull { (key, value) ->
                value.takeIf { it.isJsonObject }?.asJsonObject?.let { item -> parseHomeSection(key, item) }
            }
            else -> emptyList()
        }
        if (sections.isEmpty()) return null
        return ScreenHomeV8Response(version, architecture, featured, sections)
    }

    private fun parseHomeSection(key: String?, obj: JsonObject): ScreenHomeV8Section? {
        // A section with no key in its fields and no entry name is dropped.
        val resolvedKey = obj.stringValue("key", "section_key", "slug", "")?.takeIf(String::isNotBlank)
            ?: key?.takeIf(String::isNotBlank)
            ?: return null
        val title = obj.stringValue("title", "section_title", "name", "label")
            ?.takeIf(String::isNotBlank)
            ?: sectionTitleFallback(resolvedKey)
        val kind = obj.stringValue("kind", "type", "section_type")
        // Without an explicit path, a section of kind "content" (any case) gets a derived one. For
        // example, key "horror" becomes "/v1/sections/horror"; other kinds get null.
        val viewAll = obj.stringValue("view_all_path", "endpoint", "url", "path")
            ?.takeIf(String::isNotBlank)
            ?: if (kind.equals("content", ignoreCase = true)) "/v1/sections/$resolvedKey" else null
        val hasMore = obj.booleanValue("has_more", "hasMore") ?: false
        val nextCursor = obj.stringValue("next_cursor", "nextCursor")
        // The "streamings" section takes its providers from "items" when no provider array exists,
        // and it never yields content items, so the same entries are not also read as cards.
        val providers = when {
            obj.arrayValue("providers", "streamings", "hubs") != null ->
                obj.arrayValue("providers", "streamings", "hubs")!!.mapNotNull(::parseProvider)
            resolvedKey.equals("streamings", ignoreCase = true) ->
                obj.arrayValue("items")?.mapNotNull(::parseProvider).orEmpty()
            else -> emptyList()
        }
        val items = when {
            resolvedKey.equals("streamings", ignoreCase = true) -> emptyList()
            else -> obj.arrayValue("items", "contents", "preview", "cards")?.mapNotNull(::parseContent).orEmpty()
        }
        return ScreenHomeV8Section(
            key = resolvedKey,
            title = title,
            endpoint = viewAll,
            kind = kind,
            items = items,
            providers = providers,
            hasMore = hasMore,
            nextCursor = nextCursor
        )
    }

    /**
     * Entries that Gson cannot map, or that lack a positive id or a non-blank title, are dropped.
     */
    private fun parseContent(element: JsonElement): Content? =
        runCatching { gson.fromJson(element, Content::class.java) }
            .getOrNull()
            ?.takeIf { it.id > 0 && !it.title.isNullOrBlank() }

    /**
     * A bare string entry is taken as the provider key. An object entry needs one of the key
     * fields, and entries of any other shape return null.
     */
    private fun parseProvider(element: JsonElement): ScreenHomeV8Provider? {
        if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
            val key = element.asString.trim().takeIf(String::isNotBlank) ?: return null
            return ScreenHomeV8Provider(providerKey = key, title = providerTitleFallback(key), key = providerUiKey(key))
        }
        if (!element.isJsonObject) return null
        val obj = element.asJsonObject
        val key = obj.stringValue("provider_key", "providerKey", "key", "slug")?.trim()?.takeIf(String::isNotBlank) ?: return null
        val title = obj.stringValue("title", "name", "label")?.trim()?.takeIf(String::isNotBlank) ?: providerTitleFallback(key)
        // A supplied UI key is kept only if it already starts with "streaming-"; otherwise one is
        // derived from the provider key.
        val uiKey = obj.stringValue("ui_key", "card_key", "key", "")?.trim()?.takeIf(String::isNotBlank)
            ?.takeIf { it.startsWith("streaming-") }
            ?: providerUiKey(key)
        return ScreenHomeV8Provider(providerKey = key, title = title, key = uiKey)
    }

    /**
     * Lower-cases the key and maps a short alias and its long form to one slug. Unknown keys stay
     * as normalized, so " Foo-Bar " becomes "streaming-foo-bar".
     */
    private fun providerUiKey(key: String): String = "streaming-" + key.trim().lowercase(Locale.ROOT).let { normalized ->
        when (normalized) {
            "globoplay" -> "globoplay"
            "disney", "disney-plus" -> "disney-plus"
            "prime", "prime-video" -> "prime-video"
            "paramount", "paramount-plus" -> "paramount-plus"
            "max", "hbo-max" -> "hbo-max"
            "netflix" -> "netflix"
            "apple", "apple-tv-plus" -> "apple-tv"
            "star", "star-plus" -> "star-plus"
            "discovery", "discovery-plus" -> "discovery-plus"
            "crunchyroll" -> "crunchyroll"
            "brasil-paralelo" -> "brasil-paralelo"
            else -> normalized
        }
    }

    /**
     * Unknown keys have hyphens replaced by spaces and their first character upper-cased, so
     * "my-hub" gives "My hub".
     */
    private fun providerTitleFallback(key: String): String = when (key.trim().lowercase(Locale.ROOT)) {
        "globoplay" -> "Globoplay"
        "disney", "disney-plus" -> "Disney+"
        "prime", "prime-video" -> "Prime Video"
        "paramount", "paramount-plus" -> "Paramount+"
        "max", "hbo-max" -> "Max"
        "netflix" -> "Netflix"
        "apple", "apple-tv-plus" -> "Apple TV+"
        "star", "star-plus" -> "Star+"
        "discovery", "discovery-plus" -> "Discovery+"
        "crunchyroll" -> "Crunchyroll"
        "brasil-paralelo" -> "Brasil Paralelo"
        else -> key.replace('-', ' ').split(*charArrayOf()).joinToString(" ") { word ->
            word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
    }

    /**
     * Unknown keys have underscores replaced by spaces and their first character upper-cased, so
     * "new_arrivals" gives "New arrivals".
     */
    private fun sectionTitleFallback(key: String): String = when (key.lowercase(Locale.ROOT)) {
        "streamings" -> "Streamings"
        "marvel" -> "Marvel"
        "dc" -> ""
        "today_games" -> "Jogos de Hoje"
        "launches" -> "Lançamentos"
        "suspense_crime_thriller" -> "Suspense"
        "horror" -> "Terror"
        "scifi_fantasy" -> "Ficção & Fantasia"
        "action_adventure" -> "Ação & Aventura"
        "animation_family" -> "Animação & Família"
        "documentaries" -> "Documentários"
        "doramas" -> "Doramas"
        "comedy" -> "Comédia"
        "romance" -> "Romance"
        "religious" -> "Religiosos"
        "launches_subtitled" -> "Lançamentos Legendados"
        "animes" -> "Animes"
        else -> key.replace('_', ' ').split(*charArrayOf()).joinToString(" ") { word ->
            word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
    }

    /**
     * Only JSON strings count. For example, {"title": 5, "name": "X"} yields "X".
     */
    private fun JsonObject.stringValue(vararg keys: String): String? = keys.firstNotNullOfOrNull { key ->
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
    }

    /**
     * Any primitive that Gson can read as an int is accepted, including a numeric string such as
     * "8". Anything else falls through to the next name.
     */
    private fun JsonObject.intValue(vararg keys: String): Int? = keys.firstNotNullOfOrNull { key ->
        get(key)?.takeIf(JsonElement::isJsonPrimitive)?.let { runCatching { it.asInt }.getOrNull() }
    }

    /**
     * Gson reads a non-boolean primitive as a parsed string, so "yes" gives false and ends the
     * search. For example, {"has_more": "yes", "hasMore": true} yields false.
     */
    private fun JsonObject.booleanValue(vararg keys: String): Boolean? = keys.firstNotNullOfOrNull { key ->
        get(key)?.takeIf(JsonElement::isJsonPrimitive)?.let { runCatching { it.asBoolean }.getOrNull() }
    }

    private fun JsonObject.arrayValue(vararg keys: String): JsonArray? = keys.firstNotNullOfOrNull { key ->
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    }

    /**
     * A blank key returns null without a request, and the trimmed key becomes part of the trace
     * name.
     */
    suspend fun section(sectionKey: String, cursor: String? = null, limit: Int = 60): ScreenPageResponse? {
        val key = sectionKey.trim()
        if (key.isBlank()) return null
        return authorizedCallWithReauth("screen_section_$key") { it.section(key, cursor, limit) }
    }

    /**
     * The limit is clamped to 1..60, so 0 becomes 1 and 100 becomes 60. The full response is
     * cached, and each caller receives a copy truncated to its own limit.
     */
    suspend fun todayGames(limit: Int = 40): ScreenTodayGamesResponse? {
        val resolvedLimit = limit.coerceIn(1, 60)
        todayGamesCache?.takeIf { System.currentTimeMillis() - it.savedAt <= TODAY_GAMES_TTL_MS }?.let {
            return it.value.copy(items = it.value.items.take(resolvedLimit))
        }
        todayGamesMutex.withLock {
            todayGamesCache?.takeIf { System.currentTimeMillis() - it.savedAt <= TODAY_GAMES_TTL_MS }?.let {
                return it.value.copy(items = it.value.items.take(resolvedLimit))
            }
            return authorizedCallWithReauth("screen_today_games") { it.todayGames() }?.also { response ->
                todayGamesCache = Timed(response, System.currentTimeMillis())
            }?.let { it.copy(items = it.items.take(resolvedLimit)) }
        }
    }

    /**
     * The key is trimmed and lower-cased before use, so " ABC " and "abc" hit the same endpoint.
     */
    suspend fun provider(providerKey: String, cursor: String? = null, limit: Int = 36): ScreenProviderResponse? {
        val normalized = providerKey.trim().lowercase(Locale.ROOT)
        if (normalized.isBlank()) return null
        return authorizedCallWithReauth("screen_provider_$normalized") { it.provider(normalized, cursor, limit) }
    }

    /**
     * This wrapper and the ones below return the raw result of the call, or null on any failure
     * after the single re-login retry.
     */
    suspend fun cast(type: String, id: Int): JsonObject? =
        authorizedCallWithReauth("screen_cast") { it.cast(type, id) }

    suspend fun contentRequestsStatus(): JsonObject? =
        authorizedCallWithReauth("screen_requests_status") { it.contentRequestsStatus() }

    suspend fun submitContentRequest(body: JsonObject): JsonObject? =
        authorizedCallWithReauth("screen_requests_send") { it.submitContentRequest(body) }

    suspend fun episodeMarkers(id: Int?, seriesId: Int?, uuid: String?): JsonObject? =
        authorizedCallWithReauth("screen_intro") { it.episodeMarkers(id, seriesId, uuid.orEmpty()) }

    suspend fun playbackPresence(action: String, body: JsonObject): JsonObject? =
        authorizedCallWithReauth("screen_presence") { it.playbackPresence(action, body) }

    suspend fun filteredCatalog(
        type: String,
        categoryId: Int?,
        section: String?,
        provider: String?,
        sort: String,
        kind: String?,
        cursor: String?,
        limit: Int,
    ): ScreenPageResponse? = authorizedCallWithReauth("screen_filtered") {
        it.filteredCatalog(type, categoryId, section, provider, sort, kind, cursor, limit)
    }


    /**
     * The token is passed explicitly, with at most two attempts. The sync stops with null if the
     * current user or token owner no longer matches owner, so one account's favorites are never
     * sent under another account's session.
     */
    suspend fun syncFavorites(owner: String, body: FavoriteSyncRequest): FavoriteSyncResponse? {
        val api = service ?: return null
        repeat(2) {
            if (ApiClient.username != owner || !ensureSession()) return null
            if (tokenOwner != owner) return null
            val token = bearerToken ?: return null
            when (val result = tryRaw("favorites_sync") { api.syncFavorites("Bearer $token", body) }) {
                is CallResult.Value -> return result.value
                is CallResult.Unauthorized -> {
                    // The token is cleared only if no other coroutine has already replaced it, so
                    // the second pass logs in again without discarding a newer token.
                    if (bearerToken == token) bearerToken = null
                }
                CallResult.Failed -> return null
            }
        }
        return null
    }

    suspend fun selectFootballChannel(channels: List<FootballChannel>, gameId: String?): FootballSelection? =
        authorizedCallWithReauth("football_selection") { it.selectFootballChannel(channels, gameId.orEmpty()) }

    suspend fun footballDetails(id: String): JsonObject? =
        authorizedCallWithReauth("football_details") { it.footballDetails(id) }

    /**
     * The username is captured before the request, and the agenda is stored only if the user has
     * not changed by the time it arrives.
     */
    suspend fun footballAgenda(): FootballAgenda? {
        val owner = ApiClient.username
        return authorizedCallWithReauth("football_agenda") { it.footballAgenda() }?.also { agenda ->
            if (owner == ApiClient.username) sportsMemory.put(owner, agenda)
        }
    }

    /**
     * Lookup order is the fresh category cache, then categories from home() (which may itself
     * fetch), then the dedicated endpoint.
     */
    suspend fun categories(type: String? = null, force: Boolean = false): List<Category>? {
        if (!force) categoryCache?.takeIf { System.currentTimeMillis() - it.savedAt <= CATEGORIES_TTL_MS }?.let { return filterCategories(it.value, type) }
        // Reaproveita as categorias que a Home já carregou.
        if (!force) home()?.categories?.takeIf(List<Category>::isNotEmpty)?.let { return filterCategories(it, type) }
        categoryMutex.withLock {
            val remote = authorizedCallWithReauth("screen_categories") { it.categories(type) } ?: return null
            // Only the unfiltered list is cached, because a type-filtered list would otherwise be
            // served later as the full list.
            if (type == null) categoryCache = Timed(remote, System.currentTimeMillis())
            return remote
        }
    }

    /**
     * Matching is case-insensitive, and a null or blank type returns the list unchanged.
     */
    private fun filterCategories(list: List<Category>, type: String?): List<Category> = type?.takeIf(String::isNotBlank)
        ?.let { wanted -> list.filter { it.type.equals(wanted, ignoreCase = true) } }
        ?: list

    suspend fun catalogByCursor(type: String, categoryId: Int?, cursor: String?, limit: Int): ScreenPageResponse? =
        authorizedCallWithReauth("screen_catalog_cursor") { it.catalog(type, categoryId, cursor, limit) }

    /**
     * Offset 0 needs no cursor. Any other offset needs the cursor saved by the previous page, or
     * the call returns null. For example, type "vod" with no category and limit 30, returning 30
     * items and cursor "c1", stores "c1" under "catalog:vod:0:30:30" for the call at offset 30.
     */
    suspend fun catalog(type: String, categoryId: Int?, offset: Int, limit: Int): ScreenPageResponse? {
        val start = offset.coerceAtLeast(0)
        val pageLimit = limit.coerceIn(1, 100)
        val stateKey = "catalog:$type:${categoryId ?: 0}:$start:$pageLimit"
        val cursor = if (start == 0) null else pageCursors[stateKey] ?: return null
        val response = authorizedCallWithReauth("screen_catalog") { it.catalog(type, categoryId, cursor, limit) } ?: return null
        val nextOffset = start + response.items.size
        response.nextCursor?.takeIf(String::isNotBlank)?.let { pageCursors["catalog:$type:${categoryId ?: 0}:$nextOffset:$pageLimit"] = it }
        return response.copy(nextOffset = nextOffset)
    }

    suspend fun search(type: String, query: String, offset: Int, limit: Int): ScreenPageResponse? {
        val cleaned = query.trim()
        // Queries shorter than two characters return an empty page without a request.
        if (cleaned.length < 2) return ScreenPageResponse()
        val start = offset.coerceAtLeast(0)
        val pageLimit = limit.coerceIn(1, 100)
        // Only the cursor key is lower-cased; the server receives the trimmed query as typed.
        val queryKey = cleaned.lowercase(Locale.ROOT)
        val stateKey = "search:$type:$queryKey:$start:$pageLimit"
        val cursor = if (start == 0) null else pageCursors[stateKey] ?: return null
        val response = authorizedCallWithReauth("screen_search") { it.search(cleaned, type, cursor, pageLimit) } ?: return null
        val nextOffset = start + response.items.size
        response.nextCursor?.takeIf(String::isNotBlank)?.let { pageCursors["search:$type:$queryKey:$nextOffset:$pageLimit"] = it }
        return response.copy(nextOffset = nextOffset)
    }

    /**
     * Results are cached per type and id. A null result is not cached, and concurrent misses each
     * make their own request.
     */
    suspend fun detail(content: Content): Content? {
        val type = when (content.type) {
            ContentType.MOVIE -> "vod"
            ContentType.SERIES -> "series"
            ContentType.LIVE -> "live"
        }
        val key = "$type:${content.id}"
        detailCache[key]?.takeIf { System.currentTimeMillis() - it.savedAt <= DETAIL_TTL_MS }?.let { return it.value }
        val remote = authorizedCallWithReauth("screen_detail") { it.detail(type, content.id) }?.item
        remote?.let { detailCache[key] = Timed(it, System.currentTimeMillis()) }
        return remote
    }

    suspend fun recommendations(content: Content, limit: Int = 18): List<Content>? {
        // LIVE content and non-positive limits give an empty list rather than null.
        if (limit <= 0 || content.type == ContentType.LIVE) return emptyList()
        val type = when (content.type) {
            ContentType.MOVIE -> "vod"
            ContentType.SERIES -> "series"
            ContentType.LIVE -> return emptyList()
        }
        // The limit is clamped to 1..30, so requests for 30 and 50 share the cache key ending in
        // ":30".
        val resolvedLimit = limit.coerceIn(1, 30)
        val key = "$type:${content.id}:$resolvedLimit"
        recommendationsCache[key]?.takeIf { System.currentTimeMillis() - it.savedAt <= RECOMMENDATIONS_TTL_MS }?.let { return it.value }
        // Each key gets its own mutex, so waiting callers reuse one fetch for that content without
        // blocking other contents.
        val lock = recommendationMutexes.getOrPut(key) { Mutex() }
        lock.withLock {
            recommendationsCache[key]?.takeIf { System.currentTimeMillis() - it.savedAt <= RECOMMENDATIONS_TTL_MS }?.let { return it.value }
            val remote = authorizedCallWithReauth("screen_recommendations") { it.recommendations(type, content.id, resolvedLimit) }?.items
            remote?.let { recommendationsCache[key] = Timed(it, System.currentTimeMillis()) }
            return remote
        }
    }

    /**
     * Only the items list is returned.
     */
    suspend fun seasons(seriesId: Int): List<ScreenSeasonSummary>? =
        authorizedCallWithReauth("screen_seasons") { it.seasons(seriesId) }?.items

    suspend fun episodes(seriesId: Int, season: Int? = null): List<Episode>? =
        authorizedCallWithReauth("screen_episodes") { it.episodes(seriesId, season) }?.items

    /**
     * expected_tmdb is sent only when it is non-null.
     */
    suspend fun editions(type: String, id: Int, expectedTmdb: Int?, mediaUrl: String?): DeliveryEditionsResponse? {
        val body = JsonObject().apply {
            addProperty("type", type)
            addProperty("", id)
            addProperty("mediaUrl", mediaUrl)
            expectedTmdb?.let { addProperty("expected_tmdb", it) }
        }
        return authorizedCallWithReauth("screen_editions") { it.editions(body) }
    }

    suspend fun play(type: String, id: Int, expectedTmdb: Int? = null): ScreenPlayResponse? =
        authorizedCallWithReauth("screen_play") { it.play(type, id, expectedTmdb) }

    /**
     * Clears every cache and cursor but keeps the token and its owner.
     */
    fun clearMemory() {
        sportsMemory.clear(); homeCache = null; homeV8Cache = null; categoryCache = null; todayGamesCache = null
        detailCache.clear(); recommendationsCache.clear(); recommendationMutexes.clear()
        pageCursors.clear()
    }

    /**
     * The current token is handed to clearSession(token) in a coroutine on the IO dispatcher, so
     * local state is cleared at once without waiting for that call.
     */
    fun clearSession() {
        bearerToken?.let { token ->
            CoroutineScope(Dispatchers.IO).launch {
                clearSession(token)
            }
        }
        clearMemory(); bearerToken = null; tokenOwner = null
    }

    /**
     * Keeps a 401 separate from other failures so callers can log in again and retry only in that
     * case.
     */
    private sealed interface CallResult<out T> {
        data class Value<T>(val value: T) : CallResult<T>
        data object Unauthorized : CallResult<Nothing>
        data object Failed : CallResult<Nothing>
    }

    /**
     * A 401 triggers one new login and one retry, traced as "<name>_retry". Any failure of the
     * retry gives null.
     */
    private suspend fun <T> authorizedCallWithReauth(
        name: String,
        block: suspend (ScreenApiService) -> T?
    ): T? {
        val api = service ?: return null
        if (!ensureSession()) return null
        return when (val first = tryRaw(name) { block(api) }) {
            is CallResult.Value -> first.value
            is CallResult.Unauthorized -> {
                // Clearing the token forces ensureSession past its fast path into a real login.
                bearerToken = null
                if (!ensureSession()) null
                else (tryRaw("${name}_retry") { block(api) } as? CallResult.Value)?.value
            }
            CallResult.Failed -> null
        }
    }

    /**
     * Collapses Unauthorized and Failed into null.
     */
    private suspend fun <T> tryCall(name: String, block: suspend () -> T): T? =
        (tryRaw(name, block) as? CallResult.Value<T>)?.value

    /**
     * Success marks "<name>_ready" with the elapsed time. Cancellation and non-Exception
     * throwables are rethrown so coroutine cancellation still propagates. An HTTP 401 becomes
     * Unauthorized without logging, and every other exception is logged as "<name>_fallback" and
     * becomes Failed.
     */
    private suspend fun <T> tryRaw(name: String, block: suspend () -> T): CallResult<T> {
        val started = PerformanceTrace.now()
        return runCatching { block().also { PerformanceTrace.mark("${name}_ready", started) } }
            .fold({ CallResult.Value(it) }, {
                if (it is CancellationException || it !is Exception) throw it
                if ((it as? HttpException)?.code() == 401) CallResult.Unauthorized
                else {
                    PerformanceTrace.error("${name}_fallback", it)
                    CallResult.Failed
                }
            })
    }
}
