/*
 * Holds catalog lists, preview lists and VOD and series details in a companion object, so every
 * repository instance shares one set of caches. Marking a title stale records its "TYPE:id" key,
 * rebuilds each cached list without items of that type and id, and evicts its details entry.
 * Titles can also be reduced to a plain form for identity matching.
 */
package com.zalrevan.app.data

import android.util.LruCache
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.XtreamSeriesInfo
import com.zalrevan.app.model.XtreamVodInfoResponse
import com.zalrevan.app.util.CatalogTextIndex
import java.text.Normalizer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class ContentRepository {

    private data class ProviderIdentity(val title: String?, val year: Int?, val tmdbId: Int?)
    private data class ProviderDetailsLookup(val identity: ProviderIdentity?, val recordMissing: Boolean)

    private data class FreshCatalogIdentityLookup(
        val completed: Boolean,
        val exact: Content? = null,
    )

    private data class ParsedProgramme(
        val title: String,
        val startMs: Long?,
        val endMs: Long?,
        val markedNow: Boolean,
    )

    private data class PreparedCatalog(
        val source: List<Content>,
        val index: CatalogTextIndex<Content>,
    )

    companion object {
        /**
         * Cached lists are never edited in place; a filtered list replaces the old value under the
         * same key.
         */
        private val contentCache = ConcurrentHashMap<String, List<Content>>()
        private val previewCache = ConcurrentHashMap<String, List<Content>>()

        /** Keys of the form "TYPE:id" for content that has been marked stale. */
        private val staleContentIdentities = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        private data class BrowseKey(
            val account: String,
            val top: String?,
            val type: String?,
            val id: Int?,
            val name: String,
            val keywords: List<String>?,
            val limit: Int,
        )

        fun resolveKnownContentIdentity(content: Content): Content {
            return content
        }

        /**
         * Each entry counts as one toward the LRU limit, and the key is the content id alone.
         */
        private val vodInfoCache = LruCache<Int, XtreamVodInfoResponse>(48)
        private val seriesInfoCache = LruCache<Int, XtreamSeriesInfo>(32)
        private val SEARCH_COMBINING_MARKS = "\\p{M}+".toRegex()
        private val SEARCH_NON_ALPHANUMERIC = "[^a-z0-9]+".toRegex()

        /**
         * Records the content as stale, drops it from the catalog and preview caches
         * and evicts its cached VOD or series details.
         */
        private fun markContentIdentityStale(content: Content) {
            staleContentIdentities.add(contentIdentityKey(content))
            // Iterating a ConcurrentHashMap while replacing values does not throw, and a list is
            // rewritten only when something was actually removed.
            for ((key, value) in contentCache.entries) {
                val list = removeStale(content, value)
                if (list.size != value.size) {
                    contentCache[key] = list
                }
            }
            for ((key, value) in previewCache.entries) {
                val list = removeStale(content, value)
                if (list.size != value.size) {
                    previewCache[key] = list
                }
            }
            // Only movies and series have details caches, so other types are only dropped from the
            // lists.
            when (content.type) {
                ContentType.MOVIE -> vodInfoCache.remove(content.id)
                ContentType.SERIES -> seriesInfoCache.remove(content.id)
                else -> Unit
            }
        }

        /**
         * A movie with id 42 gives "MOVIE:42".
         */
        private fun contentIdentityKey(content: Content): String =
            "${content.type.name}:${content.id}"

        /**
         * "Amélie (2001)" becomes "amelie": NFD splits é into e plus a mark, the mark is removed,
         * the standalone year 1900–2099 becomes a space, and punctuation runs collapse before
         * trimming.
         */
        private fun normalizeIdentityTitle(value: String): String =
            Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace(SEARCH_COMBINING_MARKS, "")
                .lowercase(Locale.ROOT)
                .replace("\\b(?:19|20)\\d{2}\\b".toRegex(), " ")
                .replace(SEARCH_NON_ALPHANUMERIC, " ")
                .trim()

        /**
         * Builds a new list in the original order that keeps every item differing from content in
         * type or id.
         */
        private fun removeStale(content: Content, list: List<Content>): List<Content> {
            val stale = mutableListOf<Content>()
            for (item in list) {
                if (item.type != content.type || item.id != content.id) stale += item
            }
            return stale
        }
    }

}
