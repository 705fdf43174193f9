/*
 * Loads live, movie and series catalog content from the API and filters it before it is returned.
 * Live items are read first through a streaming parser, with a fallback to the decoded list only
 * in narrow cases. Stale catalogs can be recovered from the catalog store. Every response for a
 * specific category is checked against a top-level sample, so a server that ignores the category
 * filter yields nothing. Accepted items are tagged with the requested category and their
 * memberships are recorded. The caches live in the companion object, so all repository instances
 * share them.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.util.ContentDeduplicator
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContentRepository {
    private val api = ApiClient.service

    companion object {
        /**
         * Keys look like "live:all". The preview cache stores the same key with a "preview:"
         * prefix.
         */
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()
    }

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
            smallBody = contentLength in 0L..2_097_152L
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
            .mapNotNull { stream -> stream.toLiveContent(categoryId) }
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
            providerKey = username,
            key = key,
            maxBytes = Long.MAX_VALUE,
            maxItems = 40_000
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
            providerKey = username,
            key = key,
            maxBytes = Long.MAX_VALUE,
            maxItems = maxOf(limit, 24)
        ).orEmpty()
        val validated = validateDirectCategoryResponse(type, categoryId, cached)
        return validated.take(limit)
    }

    /**
     * The name is resolved in order: the explicit trimmed name, then the raw category field, then
     * the first effective category id that has a known name.
     */
    private fun XtreamStream.resolvedCategoryName(type: String): String? =
        categoryName?.trim()?.takeIf { it.isNotBlank() }
            ?: rawCategoryName(category)
            ?: effectiveCategoryIds(primaryCategoryIds, categoryIds, category)
                .firstNotNullOfOrNull { id -> this@ContentRepository.categoryName(type, id) }

    private fun XtreamSeries.resolvedCategoryName(): String? =
        categoryName?.trim()?.takeIf { it.isNotBlank() }
            ?: rawCategoryName(category)
            ?: effectiveCategoryIds(primaryCategoryIds, categoryIds, category)
                .firstNotNullOfOrNull { id -> this@ContentRepository.categoryName("series", id) }

    private suspend fun validateDirectCategoryResponse(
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
    private fun attachRequestedCategory(type: String, requestedId: Int, items: List<Content>): List<Content> {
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

    private suspend fun topLevelValidationSample(type: String): List<Content> {
        val key = "$type:all"
        // The full cache is preferred over the preview cache. At most 16 items are used.
        val cached = contentCache[key] ?: previewCache["preview:$key"]
        cached?.take(16)?.takeIf { it.isNotEmpty() }?.let { return it }
        return try {
            when (type) {
                "live" -> getHomeLive(16)
                "vod" -> getHomeMovies(16)
                "series" -> getHomeSeries(16)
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
    private fun looksLikeSameFeed(categoryItems: List<Content>, topLevelItems: List<Content>): Boolean {
        // Fewer than 6 comparable items never count as the same feed.
        val sampleSize = minOf(16, minOf(categoryItems.size, topLevelItems.size))
        if (sampleSize < 6) return false
        val categoryKeys = categoryItems.take(sampleSize).map { it.type to it.id }
        val topLevelKeys = topLevelItems.take(sampleSize).map { it.type to it.id }
        val samePosition = categoryKeys.zip(topLevelKeys).count { (first, second) -> first == second }
        val overlap = categoryKeys.toSet().intersect(topLevelKeys.toSet()).size
        val total = sampleSize.toDouble()
        // With 16 sampled items, 12 matching positions reach 0.75. Alternatively, 15 shared keys
        // give 0.9375, while 14 give only 0.875.
        return samePosition / total >= 0.75 || overlap / total >= 0.9
    }
}
