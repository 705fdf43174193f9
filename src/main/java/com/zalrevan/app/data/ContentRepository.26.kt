/*
 * Loads catalogue content from a two-level cache and from the API, and turns category, VOD, series
 * and live JSON bodies into model lists. A cached lookup tries the in-memory map under a
 * "type:categoryId" key, then the persisted store, and reorders the hit on the Default dispatcher.
 * Each fetch method first streams a preview body through a parse wrapper, and those wrappers share
 * one mapped-array parser. The full list is requested only when that preview yields nothing and
 * its length was known and small.
 */
package com.zalrevan.app.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

class ContentRepository {

    private val api: ApiService = ApiClient.service

    suspend fun loadCachedCategoryCatalog(type: String, categoryIds: List<Int>): List<Content>? {
        // Only the first positive id is used. An empty list, or one with only zero or negative
        // ids, returns null without touching either cache.
        val categoryId = categoryIds.firstOrNull { it > 0 } ?: return null
        val username = credentials().first
        // For example, type "x" with ids [0, 7, 3] gives the key "x:7".
        val key = "$type:$categoryId"
        // Stored catalogues older than 15 minutes are ignored.
        val cached = contentCache[key]
            ?: catalogStore.read(username, key, 900_000L)
                ?.also { cacheContent(key, it) }
            ?: return null

        // The reordering runs on the Default dispatcher, so CPU work stays off the caller's
        // thread.
        return withContext(Dispatchers.Default) {
            cached.interleaveAliases()
        }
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
                                if (id == null) id = reader.nextFlexibleNullableString() else reader.skipValue()
                            "category_name", "name" ->
                                if (name == null) name = reader.nextFlexibleNullableString() else reader.skipValue()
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
                            id = categoryId,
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
    private suspend fun parseVodBody(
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

    private suspend fun parseSeriesBody(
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

    private suspend fun parseLiveBody(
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
            previewBodyWasComplete = body.contentLength() in 0L..2_097_152L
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
            .mapNotNull { stream -> mapVodStream(stream, categoryId) }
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
            previewBodyWasComplete = body.contentLength() in 0L..2_097_152L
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
            .mapNotNull { series -> mapSeries(series, categoryId) }
            .take(resultLimit)
            .toList()
    }


}
