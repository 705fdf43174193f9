/*
 * Fetches a series' episode list and keeps cached provider detail responses for VOD items and
 * series, plus helpers that pick episode titles and parse TMDB ids and runtimes. getEpisodes asks
 * ScreenApiGateway first and only calls the provider with credentials when that gateway is
 * disabled. The cached getters share companion-level LRU caches and per-id mutex maps, so every
 * instance sees the same entries. Each getter checks the cache, locks the id's mutex, checks
 * again, then makes one request.
 */
package com.zalrevan.app.data

import android.util.LruCache
import com.google.gson.JsonElement
import com.zalrevan.app.model.Episode
import com.zalrevan.app.model.XtreamEpisode
import com.zalrevan.app.model.XtreamSeriesInfo
import com.zalrevan.app.model.XtreamVodInfoResponse
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ContentRepository {
    private val api = ApiClient.service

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
            buildEpisodeList(info, api, seriesName, u, p)
        }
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

    private fun parseRuntimeMinutes(raw: JsonElement?): Int? {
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

    companion object {
        /**
         * Capacities count entries, not bytes.
         */
        private val vodInfoCache = LruCache<Int, XtreamVodInfoResponse>(48)
        private val seriesInfoCache = LruCache<Int, XtreamSeriesInfo>(32)
        private val vodInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        private val seriesInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        /**
         * Matches tags such as "s1e02" or "S01 E10" standing as whole words.
         */
        private val technicalEpisodeSuffix = Regex("\\bs\\d{1,2}\\s*e\\d{1,3}\\b", RegexOption.IGNORE_CASE)
    }
}
