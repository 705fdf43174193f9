/*
 * Keeps a per-user home-screen snapshot (four content sections, categories, subcategory rails and
 * today's games) as JSON in a private SharedPreferences file, with an in-memory copy held in the
 * companion object. Each reader first returns the memory copy, then re-checks it under
 * cacheReadLock, and only then parses the stored JSON, trims it to fixed limits and fills memory
 * if the result is non-empty. Entries that are oversized or fail to parse are deleted. The
 * snapshot belongs to the stored username: write and markServerRevalidated clear user-specific
 * data when it changes, and writeTodayGames and writeSubcategoryRails do nothing until some
 * username matches.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Every instance opens the same preferences file and shares the companion memory caches, so any
 * instance sees data written by another.
 */
class HomeCacheStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Returns true only when the stored username matches and the section snapshot was saved at
     * most 7 days (604,800,000 ms) ago; a negative age from a clock moved backwards also fails the
     * range check. Any exception wipes the whole snapshot.
     */
    fun hasUsableSnapshot(username: String): Boolean { return try {
        if (preferences.getString(KEY_USERNAME, null) != username) return false
        val savedAt = preferences.getLong(KEY_SAVED_AT, 0L)
        val age = System.currentTimeMillis() - savedAt
        savedAt > 0L && age in 0..MAX_CACHE_AGE_MS
    } catch (error: Exception) {
        resetCorruptSnapshot(error)
        false
    } }

    /**
     * Narrower than hasUsableSnapshot: the same snapshot must also be no older than one hour
     * (3,600,000 ms), so a 2-hour-old snapshot is usable but not fresh.
     */
    fun isFresh(username: String): Boolean {
        return try {
            hasUsableSnapshot(username) && System.currentTimeMillis() - preferences.getLong(KEY_SAVED_AT, 0L) <= REFRESH_INTERVAL_MS
        } catch (error: Exception) {
            resetCorruptSnapshot(error)
            false
        }
    }

    /**
     * Fills the memory caches from disk so later reads skip JSON parsing; nothing is loaded when
     * the snapshot is missing, stale or belongs to another user.
     */
    fun prewarm(username: String) {
        if (!hasUsableSnapshot(username)) return
        readContents(KEY_MOVIES)
        readContents(KEY_SERIES)
        readContents(KEY_ANIMES)
        readContents(KEY_DORAMAS)
        readCategories()
        readTodayGames(username)
    }

    /**
     * Does not check the username; callers are expected to gate with hasUsableSnapshot first, as
     * prewarm does. Returns an empty list for a missing, oversized or unreadable key.
     */
    fun readContents(key: String): List<Content> {
        // Lock-free fast path; the second lookup inside the lock stops two threads from both
        // parsing the same JSON.
        memoryContents[key]?.let { return it }
        return synchronized(cacheReadLock) {
            memoryContents[key]?.let { return@synchronized it }
            try {
                val json = preferences.getString(key, null) ?: return@synchronized emptyList()
                // Strings over 512,000 chars are dropped rather than parsed, and the key is
                // removed so the cost is not paid again.
                if (json.length > MAX_SECTION_JSON_CHARS) {
                    preferences.edit().remove(key).apply()
                    memoryContents.remove(key)
                    PerformanceTrace.event("home_cache_oversized_section_reset", "key=$key")
                    return@synchronized emptyList()
                }
                // Results are cut to 10 items and compacted even though write already did so,
                // which also bounds data stored by other code; an empty result is not cached, so
                // the next call reads disk again.
                val type = object : TypeToken<List<Content>>() {}.type
                (gson.fromJson<List<Content>>(json, type).orEmpty())
                    .take(MAX_CACHED_SECTION_ITEMS)
                    .map(::compactContent)
                    .also { if (it.isNotEmpty()) memoryContents[key] = it }
            } catch (error: Exception) {
                // Only this section's key is removed on a parse failure; the other sections and
                // the username stay intact.
                PerformanceTrace.error("home_cache_section_read_failed", error, "key=$key")
                runCatching { preferences.edit().remove(key).apply() }
                memoryContents.remove(key)
                emptyList()
            }
        }
    }

    /**
     * Same flow as readContents for the single categories key, capped at 1,000 entries and
     * 1,000,000 chars, without compaction.
     */
    fun readCategories(): List<Category> {
        memoryCategories?.let { return it }
        return synchronized(cacheReadLock) {
            memoryCategories?.let { return@synchronized it }
            try {
                val json = preferences.getString(KEY_CATEGORIES, null) ?: return@synchronized emptyList()
                if (json.length > MAX_CATEGORIES_JSON_CHARS) {
                    preferences.edit().remove(KEY_CATEGORIES).apply()
                    memoryCategories = null
                    PerformanceTrace.event("home_cache_oversized_categories_reset")
                    return@synchronized emptyList()
                }
                val type = object : TypeToken<List<Category>>() {}.type
                (gson.fromJson<List<Category>>(json, type).orEmpty())
                    .take(MAX_CACHED_CATEGORIES)
                    .also { if (it.isNotEmpty()) memoryCategories = it }
            } catch (error: Exception) {
                PerformanceTrace.error("home_categories_read_failed", error)
                runCatching { preferences.edit().remove(KEY_CATEGORIES).apply() }
                memoryCategories = null
                emptyList()
            }
        }
    }

    /**
     * Unlike the section readers, a failure here goes through resetCorruptSnapshot and clears the
     * entire preferences file, not just the rails key.
     */
    fun readSubcategoryRails(username: String): Map<String, List<Content>> { return try {
        // The username is checked before the memory copy is returned, so a different user gets an
        // empty map even when rails are cached.
        if (preferences.getString(KEY_USERNAME, null) != username) return emptyMap()
        memorySubcategoryRails?.let { return it }
        synchronized(cacheReadLock) {
            memorySubcategoryRails?.let { return@synchronized it }
            val json = preferences.getString(KEY_SUBCATEGORY_RAILS, null) ?: return@synchronized emptyMap()
            if (json.length > MAX_SUBCATEGORY_JSON_CHARS) {
                preferences.edit().remove(KEY_SUBCATEGORY_RAILS).apply()
                memorySubcategoryRails = null
                PerformanceTrace.event("home_cache_oversized_rails_reset")
                return@synchronized emptyMap()
            }
            val type = object : TypeToken<Map<String, List<Content>>>() {}.type
            (gson.fromJson<Map<String, List<Content>>>(json, type).orEmpty())
                .mapValues { (_, items) -> items.take(MAX_SUBCATEGORY_RAIL_ITEMS).map(::compactContent) }
                .filterValues { it.isNotEmpty() }
                .also { if (it.isNotEmpty()) memorySubcategoryRails = it }
        }
    } catch (error: Exception) {
        // After this reset the username key is gone, so hasUsableSnapshot returns false and
        // isServerRevalidationDue returns true until the next write.
        resetCorruptSnapshot(error)
        emptyMap()
    } }

    /**
     * Returns cached games only when every guard passes: same user, the stored contract version
     * equals 8, the stored day equals today's São Paulo date, and the save is at most 5 minutes
     * old.
     */
    fun readTodayGames(username: String): List<Content> { return try {
        if (preferences.getString(KEY_USERNAME, null) != username) return emptyList()
        // A missing contract key reads as 0, so games saved without a version never match.
        if (preferences.getInt(KEY_TODAY_GAMES_CONTRACT, 0) != TODAY_GAMES_CONTRACT_VERSION) {
            return emptyList()
        }
        val cachedDay = preferences.getString(KEY_TODAY_GAMES_DAY, null) ?: return emptyList()
        // At local midnight in São Paulo the cached day stops matching and the list goes empty
        // even if it was saved a minute earlier.
        if (cachedDay != currentSaoPauloDay()) return emptyList()
        val fetchedAt = preferences.getLong(KEY_TODAY_GAMES_SAVED_AT, 0L)
        val nowMs = System.currentTimeMillis()
        // Example: saved at 1,000,000 ms and read at 1,400,000 ms gives age 400,000, outside
        // 0..300,000, so the result is empty.
        if (fetchedAt <= 0L || nowMs - fetchedAt !in 0..TODAY_GAMES_FIRST_FRAME_MAX_AGE_MS) {
            return emptyList()
        }
        // Games without an end time are kept; ended games are kept only within the grace period.
        memoryTodayGames?.let { memoryGames ->
            return memoryGames.filter { (it.epgNowEndMs ?: Long.MAX_VALUE) > nowMs - TODAY_GAMES_ENDED_GRACE_MS }
        }
        // The memory copy keeps ended games; filtering happens on each read. With now 1,000,000
        // and grace 300,000, a game ending at 700,000 is dropped and one ending at 700,001 is
        // kept.
        synchronized(cacheReadLock) {
            memoryTodayGames?.let { memoryGames ->
                return@synchronized memoryGames.filter { (it.epgNowEndMs ?: Long.MAX_VALUE) > nowMs - TODAY_GAMES_ENDED_GRACE_MS }
            }
            // Games are cut to 40, compacted, then filtered; memory holds only the filtered list
            // and only when it is non-empty.
            val json = preferences.getString(KEY_TODAY_GAMES, null) ?: return@synchronized emptyList()
            if (json.length > MAX_TODAY_GAMES_JSON_CHARS) {
                preferences.edit().remove(KEY_TODAY_GAMES).apply()
                memoryTodayGames = null
                return@synchronized emptyList()
            }
            val type = object : TypeToken<List<Content>>() {}.type
            (gson.fromJson<List<Content>>(json, type).orEmpty())
                .take(MAX_TODAY_GAMES_ITEMS)
                .map(::compactTodayGame)
                .filter { (it.epgNowEndMs ?: Long.MAX_VALUE) > nowMs - TODAY_GAMES_ENDED_GRACE_MS }
                .also { if (it.isNotEmpty()) memoryTodayGames = it }
        }
    } catch (error: Exception) {
        PerformanceTrace.error("today_games_cache_read_failed", error)
        emptyList()
    } }

    /**
     * Writes nothing unless write or markServerRevalidated has already stored this username. The
     * contract, day, timestamp and JSON are committed in one editor so readTodayGames sees them
     * together.
     */
    fun writeTodayGames(username: String, games: List<Content>) {
        try {
            if (preferences.getString(KEY_USERNAME, null) != username) return
            val bounded = games.take(MAX_TODAY_GAMES_ITEMS).map(::compactTodayGame)
            preferences.edit()
                .putInt(KEY_TODAY_GAMES_CONTRACT, TODAY_GAMES_CONTRACT_VERSION)
                .putString(KEY_TODAY_GAMES_DAY, currentSaoPauloDay())
                .putLong(KEY_TODAY_GAMES_SAVED_AT, System.currentTimeMillis())
                .putString(KEY_TODAY_GAMES, gson.toJson(bounded))
                .apply()
            // Memory is set even when the list is empty, unlike the read path, and holds the
            // unfiltered bounded list.
            memoryTodayGames = bounded
        } catch (error: Exception) {
            PerformanceTrace.error("today_games_cache_write_failed", error)
        }
    }

    /**
     * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
     * threads. The yyyy-MM-dd string is compared for exact equality in readTodayGames.
     */
    private fun currentSaoPauloDay(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    }.format(Date())

    /**
     * Returns true when the username differs, no check was ever recorded, or the last check is
     * outside 0..5 minutes; on error the snapshot is cleared and a check is requested.
     */
    fun isServerRevalidationDue(username: String): Boolean { return try {
        if (preferences.getString(KEY_USERNAME, null) != username) return true
        val checkedAt = preferences.getLong(KEY_SERVER_SYNC_AT, 0L)
        val age = System.currentTimeMillis() - checkedAt
        checkedAt <= 0L || age !in 0..SERVER_REVALIDATION_INTERVAL_MS
    } catch (error: Exception) {
        resetCorruptSnapshot(error)
        true
    } }

    /**
     * Records a successful server check for the user. Switching users removes the rails,
     * today-games, section, categories and saved_at keys and clears all memory caches.
     */
    fun markServerRevalidated(username: String) {
        try {
            val editor = preferences.edit()
            if (preferences.getString(KEY_USERNAME, null) != username) {
                editor.remove(KEY_SUBCATEGORY_RAILS)
                editor.remove(KEY_SAVED_AT)
                editor.remove(KEY_MOVIES)
                editor.remove(KEY_SERIES)
                editor.remove(KEY_ANIMES)
                editor.remove(KEY_DORAMAS)
                editor.remove(KEY_CATEGORIES)
                editor.remove(KEY_TODAY_GAMES)
                editor.remove(KEY_TODAY_GAMES_CONTRACT)
                editor.remove(KEY_TODAY_GAMES_DAY)
                editor.remove(KEY_TODAY_GAMES_SAVED_AT)
                memoryContents.clear()
                memoryCategories = null
                memorySubcategoryRails = null
                memoryTodayGames = null
            }
            editor
                .putString(KEY_USERNAME, username)
                .putLong(KEY_SERVER_SYNC_AT, System.currentTimeMillis())
                .apply()
        } catch (error: Exception) {
            PerformanceTrace.error("home_revalidation_marker_failed", error)
        }
    }

    /**
     * Replaces the whole section snapshot and stamps saved_at, which drives hasUsableSnapshot and
     * isFresh.
     */
    fun write(
        username: String,
        movies: List<Content>,
        series: List<Content>,
        animes: List<Content>,
        doramas: List<Content>,
        categories: List<Category>
    ) {
        try {
            val editor = preferences.edit()
            // A user change also removes server_sync_at, so isServerRevalidationDue returns true
            // for the new user until markServerRevalidated runs.
            if (preferences.getString(KEY_USERNAME, null) != username) {
                editor.remove(KEY_SUBCATEGORY_RAILS)
                editor.remove(KEY_SERVER_SYNC_AT)
                editor.remove(KEY_TODAY_GAMES)
                editor.remove(KEY_TODAY_GAMES_CONTRACT)
                editor.remove(KEY_TODAY_GAMES_DAY)
                editor.remove(KEY_TODAY_GAMES_SAVED_AT)
                memoryContents.clear()
                memoryCategories = null
                memorySubcategoryRails = null
                memoryTodayGames = null
            }
            // Each section keeps its first 10 items, passed through compactContent before
            // serialising.
            val boundedMovies = movies.take(MAX_CACHED_SECTION_ITEMS).withoutSessionUrls()
            val boundedSeries = series.take(MAX_CACHED_SECTION_ITEMS).withoutSessionUrls()
            val boundedAnimes = animes.take(MAX_CACHED_SECTION_ITEMS).withoutSessionUrls()
            val boundedDoramas = doramas.take(MAX_CACHED_SECTION_ITEMS).withoutSessionUrls()
            val boundedCategories = categories.take(MAX_CACHED_CATEGORIES)
            editor
                .putString(KEY_USERNAME, username)
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .putString(KEY_MOVIES, gson.toJson(boundedMovies))
                .putString(KEY_SERIES, gson.toJson(boundedSeries))
                .putString(KEY_ANIMES, gson.toJson(boundedAnimes))
                .putString(KEY_DORAMAS, gson.toJson(boundedDoramas))
                .putString(KEY_CATEGORIES, gson.toJson(boundedCategories))
                .apply()
            // Memory is updated right after apply(), which writes to disk asynchronously, so
            // readers in this process see the new lists at once; empty lists are cached here too.
            memoryContents[KEY_MOVIES] = boundedMovies
            memoryContents[KEY_SERIES] = boundedSeries
            memoryContents[KEY_ANIMES] = boundedAnimes
            memoryContents[KEY_DORAMAS] = boundedDoramas
            memoryCategories = boundedCategories
            // HomeStartupSnapshot is cleared only after the preferences edit and the memory
            // updates have succeeded.
            HomeStartupSnapshot.clear()
        } catch (error: Exception) {
            PerformanceTrace.error("home_cache_write_failed", error)
        }
    }

    /**
     * Empty rails are discarded and the last 12 non-empty rails in the map's iteration order are
     * kept, each trimmed to 12 items; with 15 non-empty rails the first 3 are lost.
     */
    fun writeSubcategoryRails(username: String, rails: Map<String, List<Content>>) {
        try {
            if (preferences.getString(KEY_USERNAME, null) != username) return
            val bounded = rails.entries
                .asSequence()
                .filter { it.value.isNotEmpty() }
                .toList()
                .takeLast(MAX_PERSISTED_SUBCATEGORY_RAILS)
                .associate { it.key to it.value.take(MAX_SUBCATEGORY_RAIL_ITEMS).withoutSessionUrls() }
            preferences.edit().putString(KEY_SUBCATEGORY_RAILS, gson.toJson(bounded)).apply()
            memorySubcategoryRails = bounded
        } catch (error: Exception) {
            PerformanceTrace.error("home_subcategory_cache_write_failed", error)
        }
    }

    /**
     * Maps every item through compactContent.
     */
    private fun List<Content>.withoutSessionUrls(): List<Content> = map(::compactContent)

    /**
     * Caps every text field and list on a copy so one oversized item cannot inflate the stored
     * JSON; fields not listed here pass through unchanged.
     */
    private fun compactContent(content: Content): Content = content.copy(
        title = content.title.take(MAX_CONTENT_TITLE_CHARS),
        description = content.description?.take(MAX_DESCRIPTION_CHARS),
        posterUrl = content.posterUrl?.take(MAX_URL_CHARS),
        bannerUrl = content.bannerUrl?.take(MAX_URL_CHARS),
        directSourceUrl = content.directSourceUrl?.take(MAX_URL_CHARS),
        categoryName = content.categoryName?.take(MAX_CATEGORY_NAME_CHARS),
        categoryIds = content.categoryIds?.take(MAX_CATEGORY_IDS),
        genres = content.genres?.take(MAX_GENRES)?.map { it.take(MAX_GENRE_CHARS) },
        duration = content.duration?.take(MAX_DURATION_CHARS),
        addedAt = content.addedAt?.take(MAX_ADDED_AT_CHARS)
    )

    /**
     * Keeps only what today's games need: title, description, poster and category name are
     * truncated, and banner, direct source, category ids, genres, duration and addedAt become
     * null. Fields not listed, such as epgNowEndMs, are copied as is.
     */
    private fun compactTodayGame(content: Content): Content = content.copy(
        title = content.title.take(MAX_CONTENT_TITLE_CHARS),
        description = content.description?.take(MAX_DESCRIPTION_CHARS),
        posterUrl = content.posterUrl?.take(MAX_URL_CHARS),
        bannerUrl = null,
        directSourceUrl = null,
        categoryName = content.categoryName?.take(MAX_CATEGORY_NAME_CHARS),
        categoryIds = null,
        genres = null,
        duration = null,
        addedAt = null
    )

    /**
     * Clears every key, including the username and timestamps, plus all memory caches, so every
     * check afterwards behaves as if no snapshot had ever been saved.
     */
    private fun resetCorruptSnapshot(error: Exception) {
        PerformanceTrace.error("home_cache_read_failed", error)
        // runCatching keeps a second failure during cleanup from escaping the caller's catch
        // block.
        runCatching { preferences.edit().clear().apply() }
        memoryContents.clear()
        memoryCategories = null
        memorySubcategoryRails = null
        memoryTodayGames = null
    }

    companion object {
        const val KEY_MOVIES = "home_movies"
        const val KEY_SERIES = "home_series"
        const val KEY_ANIMES = "home_animes"
        const val KEY_DORAMAS = "home_doramas"
        private const val PREFERENCES_NAME = "zalrevan_home_cache_v20"
        private const val KEY_USERNAME = "username"
        private const val KEY_SAVED_AT = "saved_at"
        private const val KEY_SERVER_SYNC_AT = "server_sync_at"
        private const val KEY_CATEGORIES = "home_categories"
        private const val KEY_SUBCATEGORY_RAILS = "home_subcategory_rails"
        private const val KEY_TODAY_GAMES = "today_games"
        private const val KEY_TODAY_GAMES_CONTRACT = "today_games_contract"
        private const val KEY_TODAY_GAMES_DAY = "today_games_day"
        private const val KEY_TODAY_GAMES_SAVED_AT = "today_games_saved_at"
        /**
         * readTodayGames only accepts stored games whose contract key equals this value.
         */
        private const val TODAY_GAMES_CONTRACT_VERSION = 8
        /**
         * Maximum age of the today-games snapshot for it to be returned at all, separate from the
         * per-game grace period below.
         */
        private const val TODAY_GAMES_FIRST_FRAME_MAX_AGE_MS = 5L * 60L * 1000L
        private const val TODAY_GAMES_ENDED_GRACE_MS = 5L * 60L * 1000L
        private const val MAX_TODAY_GAMES_ITEMS = 40
        private const val MAX_TODAY_GAMES_JSON_CHARS = 256_000
        private const val MAX_CONTENT_TITLE_CHARS = 180
        private const val MAX_DESCRIPTION_CHARS = 1_200
        private const val MAX_URL_CHARS = 2_048
        private const val MAX_CATEGORY_NAME_CHARS = 160
        private const val MAX_CATEGORY_IDS = 32
        private const val MAX_GENRES = 12
        private const val MAX_GENRE_CHARS = 80
        private const val MAX_DURATION_CHARS = 80
        private const val MAX_ADDED_AT_CHARS = 80
        private const val MAX_PERSISTED_SUBCATEGORY_RAILS = 12
        private const val MAX_SUBCATEGORY_RAIL_ITEMS = 12
        private const val MAX_CACHED_SECTION_ITEMS = 10
        private const val MAX_CACHED_CATEGORIES = 1_000
        /**
         * 7 days in milliseconds.
         */
        private const val MAX_CACHE_AGE_MS = 7L * 24L * 60L * 60L * 1000L
        private const val MAX_SECTION_JSON_CHARS = 512_000
        private const val MAX_SUBCATEGORY_JSON_CHARS = 1_000_000
        private const val MAX_CATEGORIES_JSON_CHARS = 1_000_000
        private const val REFRESH_INTERVAL_MS = 60L * 60L * 1000L
        private const val SERVER_REVALIDATION_INTERVAL_MS = 5L * 60L * 1000L
        /**
         * The memory caches live in the companion object, so they are process-wide and outlive any
         * one HomeCacheStore; they are not keyed by username, which is why user switches clear
         * them.
         */
        private val memoryContents = ConcurrentHashMap<String, List<Content>>()
        @Volatile private var memoryCategories: List<Category>? = null
        @Volatile private var memorySubcategoryRails: Map<String, List<Content>>? = null
        @Volatile private var memoryTodayGames: List<Content>? = null
        /**
         * One lock serialises all disk-to-memory loads; the fast paths before each synchronized
         * block read the caches without it.
         */
        private val cacheReadLock = Any()

        /**
         * Empties only the memory caches; the preferences stay, so the next read parses them from
         * disk again.
         */
        fun clearMemory() {
            memoryContents.clear()
            memoryCategories = null
            memorySubcategoryRails = null
            memoryTodayGames = null
        }
    }
}
