/*
 * Serves a live programme-guide snapshot per stream and keeps results, failures included, in a
 * process-wide LRU cache. getLiveEpg checks that cache first. It then takes a per-stream mutex so
 * concurrent callers for one stream cause at most one fetch, and a shared semaphore caps parallel
 * fetches at three. fetchLiveEpg loads raw entries on the IO dispatcher, decodes titles and times,
 * sorts the programmes and picks the current and next one.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import android.util.Base64
import android.util.LruCache
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.LiveEpgSnapshot
import com.zalrevan.app.util.PerformanceTrace
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class ContentRepository {
    companion object {
        /**
         * Shared by every instance and holds up to 180 streams; each access here is wrapped in
         * synchronized(epgCache).
         */
        private val epgCache = LruCache<Int, CachedEpg>(180)
        /**
         * Holds one mutex per stream while a load is in flight, so the map only holds streams
         * currently being loaded.
         */
        private val epgMutexes = ConcurrentHashMap<Int, Mutex>()
        private val epgSemaphore = Semaphore(3)
    }

    suspend fun getLiveEpg(streamId: Int): LiveEpgSnapshot? {
        synchronized(epgCache) {
            epgCache[streamId]?.let { cached ->
                val ttl = if (cached.failed) 60_000L else 5 * 60_000L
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
                        val ttl = if (cached.failed) 60_000L else 5 * 60_000L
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
            fetchLiveEpgEntries(credentials.first, credentials.second, streamId)
        }
        if (entries.isEmpty()) return null
        val programmes = entries
            .mapNotNull { entry ->
                val title = decodeEpgText(entry.title)?.take(180)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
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

}
