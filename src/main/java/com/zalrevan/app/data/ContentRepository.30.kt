/*
 * Builds stream URLs, flags adult content and coordinates catalog loading with playback.
 * withCatalogActivity counts running loads and stamps activity times, and awaitCatalogIdle polls
 * that state. persistCatalog keeps at most one cache write per user and key on a shared IO scope.
 * parseStreamingArrayMapped reads JSON arrays one element at a time, passing each object through
 * injectMapContext before Gson maps it. getOrLoadContent uses a mutex per key so callers that
 * arrive together wait for one producer run. All of this coordination state is in the companion
 * object, so every instance shares it.
 */
package com.zalrevan.app.data

import android.net.Uri
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.LiveEpgSnapshot
import com.zalrevan.app.model.XtreamCategory
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.util.CategoryMenuPolicy
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import okhttp3.ResponseBody

class ContentRepository() {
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
            if (activeCatalogLoads.get() == 0 && quietForMs >= 750L) return
            delay(250L)
        }
    }

    fun persistCatalog(username: String, key: String, contents: List<Content>) {
        // Nothing is written while playback has priority, and lists over 10,000 items are stored
        // only for keys ending in ":all".
        if (playbackHasPriority()) return
        if (!key.endsWith(":all") && contents.size > 10_000) return
        val writeKey = "$username:$key"
        // A newer write for the same user and key cancels the pending one, so only the latest list
        // is stored.
        pendingCatalogWrites.remove(writeKey)?.cancel()
        // The job starts lazily so it is in the map and has its completion handler before it can
        // run; a write that finished at once would otherwise leave its entry behind.
        val job = cacheScope.launch(start = CoroutineStart.LAZY) {
            withContext(Dispatchers.IO) {
                requireCtx().contentCacheDb.put(username, key, contents)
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

    private fun previewTimeBudgetMs(limit: Int): Long = if (limit <= 12) 450L else 900L

    /**
     * Sets how many elements a preview scans. Without a category it is 6 times limit, capped at
     * 360, so 20 gives 120. With a category it is 3 times limit, kept between 180 and 720, so 20
     * gives 180 and 300 gives 720.
     */
    fun previewScanLimit(limit: Int, categoryId: Int?): Int =
        if (limit <= 0) 0
        else if (categoryId == null) (limit * 6).coerceAtMost(360)
        else (limit * 3).coerceAtLeast(180).coerceAtMost(720)

    /**
     * Stops at the end of the array, after scanLimit elements, once resultLimit results exist, or
     * when the time budget runs out. A body that is not an array gives an empty list.
     */
    private suspend fun <T, R> parseStreamingArrayMapped(
        body: ResponseBody,
        elementClass: Class<T>,
        scanLimit: Int,
        resultLimit: Int = Int.MAX_VALUE,
        timeBudgetMs: Long = Long.MAX_VALUE,
        transform: (T) -> R,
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
                                result += transform(item)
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

    companion object {
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
        /**
         * SupervisorJob keeps one failed cache write from cancelling the other writes.
         */
        private val cacheScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val activeCatalogLoads = AtomicInteger(0)
        private val lastCatalogActivityAtMs = AtomicLong(0L)
        /**
         * The key is "username:key", and each key has at most one write pending.
         */
        internal val pendingCatalogWrites = ConcurrentHashMap<String, Job>()
    }
}
