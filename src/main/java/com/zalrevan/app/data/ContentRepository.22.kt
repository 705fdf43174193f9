/*
 * Serves season and category lists and formats episode durations. Seasons come from
 * ScreenApiGateway when it is enabled, otherwise from episodes grouped by buildSeasons. Categories
 * come from a shared companion cache, which is skipped on forceRefresh or when a requested type is
 * missing.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Season
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Regex

class ContentRepository {
    companion object {
        /**
         * Matches values made only of zeros and colons, such as "0" or "00:00:00", which count as
         * no duration.
         */
        private val zeroDuration = Regex("^(?:0+:?)+0*$")
        @Volatile private var categoriesCache: List<Category>? = null
    }

    suspend fun getSeasons(seriesId: Int): List<Season> {
        if (!ScreenApiGateway.enabled) {
            val episodes = getEpisodes(seriesId)
            return withContext(Dispatchers.Default) { buildSeasons(episodes) }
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
}
