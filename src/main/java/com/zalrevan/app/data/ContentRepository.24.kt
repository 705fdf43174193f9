/*
 * Fetches category lists for one content type, evicts per-category cached data when a category's
 * name changes or it disappears, and resolves a requested category to a target made up of that
 * category and all of its descendants. Fetching tries a raw response body first. It falls back to
 * a typed request only under the size rule below. Eviction and resolution share the companion
 * caches. Per-category entries there are keyed as "type:id", and preview entries add a "preview:"
 * prefix. Fuzzy matching during resolution relies on categoryNameCompatibility scores, where
 * larger means closer.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamCategory
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import okhttp3.ResponseBody

// Fetches category lists for a content type, drops cached categories that have changed,
// resolves which category a request refers to, and scores how well category names match.
class ContentRepository {

    /**
     * Only "live", "vod" and "series" map to an API pair; any other type returns null without
     * making a request.
     */
    private suspend fun fetchType(
        username: String,
        password: String,
        type: String
    ): Pair<String, List<Category>>? = when (type) {
        "live" -> fetchCategoriesSafely(
            type,
            { api.getLiveCategoriesRaw(username, password) },
            { api.getLiveCategories(username, password) }
        )
        "vod" -> fetchCategoriesSafely(
            type,
            { api.getVodCategoriesRaw(username, password) },
            { api.getVodCategories(username, password) }
        )
        "series" -> fetchCategoriesSafely(
            type,
            { api.getSeriesCategoriesRaw(username, password) },
            { api.getSeriesCategories(username, password) }
        )
        else -> null
    }

    suspend fun fetchCategoriesSafely(
        type: String,
        rawRequest: suspend () -> ResponseBody,
        typedRequest: suspend () -> List<XtreamCategory>
    ): Pair<String, List<Category>>? {
        // The typed request is only tried when the raw body had a known size of at most 2 MiB.
        var rawBodyWithinLimit = false
        // Request and parse failures both collapse to an empty list, while CancellationException
        // is rethrown so cancelling the calling coroutine still propagates.
        val rawCategories = try {
            val body = rawRequest()
            val contentLength = body.contentLength()
            // contentLength() is -1 when the size is unknown, so an unknown size counts as outside
            // the limit, just as 3,000,000 bytes would.
            if (contentLength in 0L..2_097_152L) {
                rawBodyWithinLimit = true
            }
            parseCategoryBody(body, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        if (rawCategories.isNotEmpty()) {
            return type to rawCategories
        }
        // If the raw request itself threw, the flag was never set, so the typed request is skipped
        // and the result is null.
        if (!rawBodyWithinLimit) {
            return null
        }
        val typedCategories = try {
            // At most 10,000 typed entries are converted, however many the response holds.
            typedRequest().asSequence().take(10000).toList().toCategories(type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        return typedCategories.takeIf { it.isNotEmpty() }?.let { type to it }
    }

    /**
     * Evicts cached content, previews, their mutexes and the stored catalog for every previous
     * category that has no fresh counterpart with the same normalized type, id and name.
     */
    suspend fun invalidateChangedCategoryCaches(
        username: String,
        previous: List<Category>,
        fresh: List<Category>
    ) {
        // With no previous list there is nothing to compare, so nothing is evicted.
        if (previous.isEmpty()) {
            return
        }
        // Fresh entries whose type does not normalize are keyed under an empty type, so they never
        // match a previous entry; for duplicate keys the last entry wins.
        val freshByKey = fresh.associateBy { category ->
            (normalizeCategoryType(category.type) ?: "") to category.id
        }
        for (category in previous) {
            val type = normalizeCategoryType(category.type) ?: continue
            val match = freshByKey[type to category.id]
            // Example: previous (vod, 5, "Action") against fresh (vod, 5, "Action Movies") differs
            // in name, so "vod:5" and "preview:vod:5" are removed.
            if (match != null && normalizeCategoryName(match.name) == normalizeCategoryName(category.name)) {
                continue
            }
            val key = "$type:${category.id}"
            contentCache.remove(key)
            previewCache.remove("preview:$key")
            contentMutexes.remove(key)
            contentMutexes.remove("preview:$key")
            catalogStore.delete(username, key)
        }
    }

    /**
     * Picks a category by id plus name, then by exact name, then by best fuzzy name score, then by
     * id alone. It then returns the chosen id together with all descendant ids and names.
     */
    suspend fun resolveCategoryTarget(
        type: String,
        requestedId: Int,
        requestedName: String,
        forceRefresh: Boolean
    ): CategoryTarget {
        // The cached list is reused only when it holds at least one category of the requested
        // type.
        val cached = categoriesCache?.takeIf { list ->
            list.any { normalizeCategoryType(it.type) == type }
        }
        val categories = if (!forceRefresh && cached != null) {
            cached
        } else {
            ensureCategoryNames(forceRefresh, setOf(type))
        }
        val typed = categories.filter { normalizeCategoryType(it.type) == type }
        val normalizedRequestedName = normalizeCategoryName(requestedName)

        // A blank requested name lets the id alone satisfy this first match.
        val byIdAndName = typed.firstOrNull {
            it.id == requestedId &&
                (normalizedRequestedName.isBlank() || normalizeCategoryName(it.name) == normalizedRequestedName)
        }
        val byName = if (byIdAndName == null) {
            typed.firstOrNull {
                normalizedRequestedName.isNotBlank() && normalizeCategoryName(it.name) == normalizedRequestedName
            }
        } else {
            null
        }
        // Only positive scores count; on a tie, maxByOrNull keeps the first category in list
        // order.
        val byCompatibleName = if (byIdAndName == null && byName == null) {
            typed.asSequence()
                .map { it to categoryNameCompatibility(normalizedRequestedName, normalizeCategoryName(it.name)) }
                .filter { it.second > 0 }
                .maxByOrNull { it.second }
                ?.first
        } else {
            null
        }
        val chosen = byIdAndName ?: byName ?: byCompatibleName ?: typed.firstOrNull { it.id == requestedId }

        // With no match at all, the target is just the requested id and, if not blank, the
        // requested name.
        if (chosen == null) {
            return CategoryTarget(
                requestedId,
                listOf(requestedId),
                setOfNotNull(normalizedRequestedName.takeIf { it.isNotBlank() })
            )
        }

        // Collect the chosen category and all of its descendants, breadth first.
        val childrenByParent = typed.groupBy { it.parentId }
        val acceptedIds = ArrayList<Int>()
        val acceptedNames = LinkedHashSet<String>()
        val byId = typed.associateBy { it.id }
        val queue = ArrayDeque<Int>()
        // Marking ids as visited stops cycles or repeated parentId links from looping or adding an
        // id twice.
        val visited = HashSet<Int>()
        queue.add(chosen.id)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            if (visited.add(id)) {
                acceptedIds.add(id)
                byId[id]?.name
                    ?.let { normalizeCategoryName(it) }
                    ?.takeIf { it.isNotBlank() }
                    ?.let { acceptedNames.add(it) }
                for (child in childrenByParent[id] ?: emptyList()) {
                    queue.add(child.id)
                }
            }
        }
        return CategoryTarget(chosen.id, acceptedIds, acceptedNames)
    }

    /**
     * Scores 100 for identical names and 0 when either name is blank or neither token set contains
     * the other. Otherwise the score is shared tokens × 10 + 50 − the difference in token counts.
     * For example, "sports hd" against "sports" gives 1×10 + 50 − 1 = 59, while "news uk" against
     * "sports uk" gives 0.
     */
    fun categoryNameCompatibility(requested: String, candidate: String): Int {
        fun normalizedTokens(name: String): Set<String> =
            name.split(' ')
                .asSequence()
                .filter { it.isNotBlank() }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet()

        if (requested.isNotBlank() && candidate.isNotBlank()) {
            if (requested == candidate) {
                return 100
            }
            val requestedTokens = normalizedTokens(requested)
            val candidateTokens = normalizedTokens(candidate)
            if (requestedTokens.isNotEmpty() && candidateTokens.isNotEmpty()) {
                if (!candidateTokens.containsAll(requestedTokens) && !requestedTokens.containsAll(candidateTokens)) {
                    return 0
                }
                return (requestedTokens intersect candidateTokens).size * 10 + 50 -
                    abs(requestedTokens.size - candidateTokens.size)
            }
        }
        return 0
    }

    companion object {
        /**
         * Marked volatile so a list assigned on one thread is visible to readers on other threads.
         */
        @Volatile
        var categoriesCache: List<Category>? = null

        /**
         * Living in the companion object, these maps are shared by every ContentRepository
         * instance.
         */
        val contentCache = ConcurrentHashMap<String, List<Content>>()
        val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
    }
}
