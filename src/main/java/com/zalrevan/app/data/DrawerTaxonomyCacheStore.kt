/*
 * Caches one user's drawer categories in private shared preferences, with an in-memory copy in
 * front. read first serves the memory copy when its owner matches. Otherwise it checks the stored
 * username, the size limit and the JSON, and fills memory on success. write deduplicates and caps
 * the list, stores it, then updates memory. The memory fields live in the companion, so every
 * instance shares them; clearMemory drops them without touching stored data.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.model.Category
import com.zalrevan.app.util.PerformanceTrace
import java.util.Locale

class DrawerTaxonomyCacheStore(context: Context) {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )
    private val gson = Gson()

    fun read(username: String): List<Category> {
        memoryCategories?.takeIf { memoryOwner == username }?.let { cached -> return cached }
        return runCatching {
            // Data stored for another user yields an empty list but is left in place.
            if (preferences.getString(KEY_USERNAME, null) != username) return emptyList()
            val json = preferences.getString(KEY_CATEGORIES, null) ?: return emptyList()
            // Oversized stored JSON wipes the whole preferences file, not just the list.
            if (json.length > MAX_JSON_CHARS) {
                preferences.edit().clear().apply()
                return emptyList()
            }
            val type = object : TypeToken<List<Category>>() {}.type
            (gson.fromJson<List<Category>>(json, type).orEmpty()).take(MAX_CATEGORIES).also { categories ->
                memoryOwner = username
                memoryCategories = categories
            }
        }.onFailure { error ->
            PerformanceTrace.error("drawer_taxonomy_cache_read_failed", error)
            // A corrupt or unreadable entry is cleared so later reads stop failing on it.
            runCatching { preferences.edit().clear().apply() }
        }.getOrDefault(emptyList())
    }

    fun write(
        username: String,
        categories: List<Category>,
    ) {
        // A blank user or an empty list never overwrites what is already stored.
        if (username.isBlank() || categories.isEmpty()) return
        runCatching {
            // Entries are keyed by lowercased type plus id, and the first occurrence wins, so
            // ("Movie", 5) and ("movie", 5) collapse to one.
            val bounded = categories
                .distinctBy { category -> category.type.orEmpty().lowercase(Locale.ROOT) to category.id }
                .take(MAX_CATEGORIES)
            val json = gson.toJson(bounded)
            // Too large to store: both stored and memory copies keep their previous contents.
            if (json.length > MAX_JSON_CHARS) return@runCatching
            preferences.edit()
                .putString(KEY_USERNAME, username)
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .putString(KEY_CATEGORIES, json)
                .apply()
            memoryOwner = username
            memoryCategories = bounded
        }.onFailure { error ->
            PerformanceTrace.error("drawer_taxonomy_cache_write_failed", error)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_drawer_taxonomy_cache_v1"
        private const val KEY_USERNAME = "username"
        private const val KEY_SAVED_AT = "saved_at"
        private const val KEY_CATEGORIES = "categories"
        private const val MAX_CATEGORIES = 2000
        private const val MAX_JSON_CHARS = 750_000

        @Volatile
        private var memoryOwner: String? = null

        @Volatile
        private var memoryCategories: List<Category>? = null

        fun clearMemory() {
            memoryOwner = null
            memoryCategories = null
        }
    }
}
