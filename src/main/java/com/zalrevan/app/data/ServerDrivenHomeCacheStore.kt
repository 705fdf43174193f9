/*
 * Keeps the last home screen response for one username in a shared memory slot and in private
 * preferences. write trims the response, serializes it with Gson and stores the owner, timestamp
 * and JSON together. read checks the memory slot first, then checks the owner, age and size of the
 * stored copy before parsing it. The memory slot lives in the companion object, so every instance
 * shares it, and clearMemory empties it without touching preferences.
 */
package com.zalrevan.app.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace

/**
 * Cache for the first aggregate screen. The in-memory layer serves the current process;
 * SharedPreferences lets cold starts paint before the network round-trip. Payloads are
 * compacted to shorter text and bounded by section/item count.
 */
internal class ServerDrivenHomeCacheStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun read(username: String): ScreenHomeV8Response? {
        // A memory hit is returned without the age check that stored copies get.
        memoryHome?.takeIf { memoryOwner == username }?.let { return it }
        return try {
            if (preferences.getString(KEY_USERNAME, null) != username) return null
            val savedAt = preferences.getLong(KEY_SAVED_AT, 0L)
            val age = System.currentTimeMillis() - savedAt
            // A missing timestamp reads as 0 and is rejected. A timestamp in the future gives a
            // negative age, which is also outside the range.
            if (savedAt <= 0L || age !in 0..MAX_AGE_MS) return null
            val payload = preferences.getString(KEY_PAYLOAD, null) ?: return null
            // An oversized stored payload wipes the whole preferences file, not just this entry.
            if (payload.length > MAX_JSON_CHARS) {
                preferences.edit().clear().apply()
                return null
            }
            // A response with no sections counts as a miss, but it stays in storage.
            gson.fromJson(payload, ScreenHomeV8Response::class.java)
                ?.takeIf { it.sections.isNotEmpty() }
                ?.also {
                    memoryOwner = username
                    memoryHome = it
                }
        } catch (exception: Exception) {
            PerformanceTrace.error("server_home_cache_read_failed", exception)
            // Any parse or read failure clears the stored cache, so the same data is not read
            // again on the next call.
            runCatching { preferences.edit().clear().apply() }
            null
        }
    }

    fun write(username: String, home: ScreenHomeV8Response) {
        try {
            val compact = home.copy(
                featured = home.featured.take(MAX_FEATURED).map(::compact),
                sections = home.sections.take(MAX_SECTIONS).map { section ->
                    section.copy(items = section.items.take(MAX_ITEMS_PER_SECTION).map(::compact))
                }
            )
            val payload = gson.toJson(compact)
            // Oversized output is skipped, and the previously stored cache and memory slot stay as
            // they were.
            if (payload.length > MAX_JSON_CHARS) {
                PerformanceTrace.event("server_home_cache_oversized", "chars=${payload.length}")
                return
            }
            preferences.edit()
                .putString(KEY_USERNAME, username)
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .putString(KEY_PAYLOAD, payload)
                .apply()
            // Memory holds the trimmed copy, so reads in the same process match what a cold start
            // would parse.
            memoryOwner = username
            memoryHome = compact
        } catch (exception: Exception) {
            PerformanceTrace.error("server_home_cache_write_failed", exception)
        }
    }

    /**
     * Drops cast and director entirely and caps each item's text and list lengths to keep the JSON
     * small.
     */
    private fun compact(content: Content) = content.copy(
        title = content.title.take(180),
        description = content.description?.take(1_200),
        posterUrl = content.posterUrl?.take(2_048),
        bannerUrl = content.bannerUrl?.take(2_048),
        cast = null,
        director = null,
        categoryName = content.categoryName?.take(160),
        categoryIds = content.categoryIds?.take(32),
        genres = content.genres?.take(12)?.map { it.take(80) }
    )

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_server_home_v8_cache_v1"
        private const val KEY_USERNAME = "username"
        private const val KEY_SAVED_AT = "saved_at"
        private const val KEY_PAYLOAD = "payload"
        // Seven days: 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms.
        private const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1_000L
        private const val MAX_JSON_CHARS = 1_500_000
        private const val MAX_SECTIONS = 24
        private const val MAX_ITEMS_PER_SECTION = 60
        private const val MAX_FEATURED = 5

        @Volatile private var memoryOwner: String? = null
        @Volatile private var memoryHome: ScreenHomeV8Response? = null

        fun clearMemory() {
            memoryOwner = null
            memoryHome = null
        }
    }
}
