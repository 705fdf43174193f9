/*
 * Keeps process-wide catalog state for the app: category lists, per-type category policy sets,
 * content and preview caches, EPG entries, per-key mutexes and background jobs, all held in the
 * companion object. Category lists come in through the two seed methods, which run under a shared
 * lock. They store only the exposed categories, advance a generation counter and rebuild per-type
 * lookup sets from the full unfiltered list. catalogMemberships then reads those sets, together
 * with memberships observed on items, to find which categories an item belongs to. clearCache
 * cancels outstanding work and returns every structure to its empty state.
 */
package com.zalrevan.app.data

import android.util.LruCache
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.ArtworkPreloader
import com.zalrevan.app.util.CategoryMenuPolicy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class ContentRepository {

    private data class CategoryTarget(
        val resolvedId: Int,
        val ids: List<Int>,
        val normalizedNames: Set<String>
    )

    companion object {
        /**
         * Holds only categories that CategoryMenuPolicy exposes, and null means nothing has been
         * seeded yet. It is volatile so that readers outside the lock see the list written inside
         * the synchronized seed methods.
         */
        @Volatile
        internal var categoriesCache: List<Category>? = null

        @Volatile
        private var playbackPriorityUntilMs: Long = 0L

        /**
         * Keyed by normalized type and category id, and stores the raw category name for both
         * exposed and hidden categories.
         */
        private val categoryNames = ConcurrentHashMap<Pair<String, Int>, String>()
        /**
         * Maps a normalized type to normalized label to the ids of exposed categories with
         * positive ids; blank labels are left out.
         */
        private val categoryIdsByNormalizedName = ConcurrentHashMap<String, Map<String, Set<Int>>>()
        /**
         * Keyed by the "type:id" string from providerMembershipKey, and these sets only grow until
         * clearCache empties the map.
         */
        private val observedCategoryMemberships = ConcurrentHashMap<String, MutableSet<Int>>()
        /**
         * These four per-type sets hold only positive ids; a type's entry is overwritten whenever
         * categories of that type are seeded again.
         */
        private val visibleCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val blockedCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val adultCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        private val hardBlockedCategoryIdsByType = ConcurrentHashMap<String, Set<Int>>()
        internal val contentCache = ConcurrentHashMap<String, List<Content>>()
        internal val previewCache = ConcurrentHashMap<String, List<Content>>()
        private val contentMutexes = ConcurrentHashMap<String, Mutex>()
        /**
         * Keeps at most 180 entries and evicts the least recently used one first.
         */
        private val epgCache = LruCache<Int, CachedEpg>(180)
        private val epgMutexes = ConcurrentHashMap<Int, Mutex>()
        private val vodInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        private val seriesInfoMutexes = ConcurrentHashMap<Int, Mutex>()
        private val staleContentIdentities: MutableSet<String> =
            Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        /**
         * Advances whenever the visible category list changes, so callers comparing
         * navigationRevision can detect new categories.
         */
        private val categoriesGeneration = AtomicLong(0L)
        private val categoryRefreshAtMs = ConcurrentHashMap<String, Long>()
        internal val pendingCatalogWrites = ConcurrentHashMap<String, Job>()
        internal val localSearchIndexJobs = ConcurrentHashMap<String, Job>()
        internal val catalogStore: CatalogCacheStore by lazy { CatalogCacheStore() }
        internal val localCatalog: LocalCatalogStore by lazy { LocalCatalogStore() }
        private val localRefreshAttempts = ConcurrentHashMap<String, Long>()
        internal val localRevision = MutableStateFlow(0L)
        internal val navigationPages = NavigationPageCache<BrowseKey, BrowsePage>(16, 300_000L)
        internal val preparedIndexes = ConcurrentHashMap<String, PreparedCatalog>()
        internal val canonicalLoadedAtMs = ConcurrentHashMap<String, Long>()

        /**
         * The pair changes when either value moves: after a category change, (3, 1) becomes (3, 2)
         * even though localRevision stayed 3.
         */
        internal fun navigationRevision(): Pair<Long, Long> =
            localRevision.value to categoriesGeneration.get()

        val catalogUpdates: StateFlow<Long>
            get() = localRevision

        /**
         * Running jobs are cancelled before their maps are cleared, because clearing alone would
         * only drop the references while the jobs kept running.
         */
        fun clearCache() {
            ArtworkPreloader.cancel()
            ScreenApiGateway.clearMemory()
            navigationPages.clear()
            ApiClient.cancelApiRequests()
            for (job in pendingCatalogWrites.values) {
                job.cancel()
            }
            pendingCatalogWrites.clear()
            for (job in localSearchIndexJobs.values) {
                job.cancel()
            }
            localSearchIndexJobs.clear()
            playbackPriorityUntilMs = 0L
            categoryNames.clear()
            categoryIdsByNormalizedName.clear()
            observedCategoryMemberships.clear()
            visibleCategoryIdsByType.clear()
            blockedCategoryIdsByType.clear()
            adultCategoryIdsByType.clear()
            hardBlockedCategoryIdsByType.clear()
            epgCache.evictAll()
            epgMutexes.clear()
            cancelCatalogLoads()
            preparedIndexes.clear()
            contentCache.clear()
            canonicalLoadedAtMs.clear()
            localRefreshAttempts.clear()
            previewCache.clear()
            contentMutexes.clear()
            clearMetadataMemory()
            vodInfoMutexes.clear()
            seriesInfoMutexes.clear()
            staleContentIdentities.clear()
            categoriesCache = null
            categoriesGeneration.set(0L)
            categoryRefreshAtMs.clear()
        }

        // Only fills the category cache when nothing has been loaded yet.
        fun seedCategories(categories: List<Category>) {
            // An empty list is ignored, so an empty response never wipes categories that are
            // already known.
            if (categories.isEmpty()) return
            // Both seed methods lock on categoryNames, so the cache check, the generation bump and
            // the policy rebuild happen as one step.
            synchronized(categoryNames) {
                val visible = categories.filter { CategoryMenuPolicy.shouldExposeCategory(it) }
                if (categoriesCache == null) {
                    categoriesCache = visible
                    categoriesGeneration.incrementAndGet()
                    // Policies are built from the unfiltered list so that the blocked and adult
                    // sets can include hidden categories.
                    updateCategoryPolicies(categories, replaceAll = false)
                }
            }
        }

        // Always replaces the category cache; the generation only advances when the list changed.
        fun seedAuthoritativeCategories(categories: List<Category>) {
            if (categories.isEmpty()) return
            synchronized(categoryNames) {
                val visible = categories.filter { CategoryMenuPolicy.shouldExposeCategory(it) }
                // List inequality compares the lists element by element using equals, so reseeding
                // an identical list leaves the generation unchanged.
                val changed = categoriesCache != visible
                categoriesCache = visible
                if (changed) {
                    categoriesGeneration.incrementAndGet()
                }
                updateCategoryPolicies(categories, replaceAll = false)
            }
        }

        /**
         * Builds a pipe-separated key from the fields that affect navigation; a null bouquetId is
         * written as -1 in the fourth field.
         */
        private fun categoryNavigationIdentity(category: Category): String =
            StringBuilder()
                .append(normalizeStaticCategoryType(category.type)).append('|')
                .append(category.id).append('|')
                .append(category.parentId).append('|')
                .append(category.bouquetId ?: -1).append('|')
                .append(category.isActive).append('|')
                .append(category.isAdult).append('|')
                .append(normalizeCategoryLabelStatic(category.name))
                .toString()

        private fun updateCategoryPolicies(categories: List<Category>, replaceAll: Boolean = true) {
            if (replaceAll) {
                categoryNames.clear()
                categoryIdsByNormalizedName.clear()
                visibleCategoryIdsByType.clear()
                blockedCategoryIdsByType.clear()
                adultCategoryIdsByType.clear()
                hardBlockedCategoryIdsByType.clear()
            } else {
                // In merge mode, only the names of types present in the incoming list are removed,
                // and the per-type maps below are overwritten for those same types. Types absent
                // from the list keep their earlier data.
                val changedTypes = categories.mapTo(mutableSetOf()) { normalizeStaticCategoryType(it.type) }
                categoryNames.keys
                    .filter { it.first in changedTypes }
                    .forEach(categoryNames::remove)
            }

            categories.forEach { category ->
                categoryNames[normalizeStaticCategoryType(category.type) to category.id] = category.name
            }
            // If two exposed categories of one type share a normalized label and have ids 4 and 9,
            // that label maps to {4, 9}.
            categories.groupBy { normalizeStaticCategoryType(it.type) }.forEach { (type, categories) ->
                categoryIdsByNormalizedName[type] = categories
                    .asSequence()
                    .filter { category ->
                        category.id > 0 &&
                            CategoryMenuPolicy.shouldExposeCategory(category)
                    }
                    .groupBy({ normalizeCategoryLabelStatic(it.name) }, { it.id })
                    .filterKeys { it.isNotBlank() }
                    .mapValues { (_, ids) -> ids.toSet() }
                // Visible and blocked sets split positive ids by the same shouldExposeCategory
                // test, so an id lands in exactly one of them.
                visibleCategoryIdsByType[type] = categories
                    .asSequence()
                    .filter { CategoryMenuPolicy.shouldExposeCategory(it) }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
                blockedCategoryIdsByType[type] = categories
                    .asSequence()
                    .filterNot { CategoryMenuPolicy.shouldExposeCategory(it) }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
                // Adult ids come from the flag or a known adult name, while hard-blocked ids use
                // the flag or the separate index-suppression name check.
                adultCategoryIdsByType[type] = categories
                    .asSequence()
                    .filter { it.isAdult || it.hasKnownAdultName() }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
                hardBlockedCategoryIdsByType[type] = categories
                    .asSequence()
                    .filter { it.isAdult || it.hasKnownAdultIndexSuppressionName() }
                    .map { it.id }
                    .filter { it > 0 }
                    .toSet()
            }
        }

        /**
         * For type "live" and id 12, the key is "live:12".
         */
        private fun providerMembershipKey(type: String, id: Int): String =
            "$type:$id"

        private fun rememberObservedMemberships(type: String, id: Int, categoryIds: Iterable<Int>) {
            // Items with non-positive ids are never recorded, and category ids of zero or below
            // are dropped before storing.
            if (id <= 0) return
            val validIds = categoryIds.filter { it > 0 }
            if (validIds.isEmpty()) return
            // Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent callers end up
            // adding to the same stored set.
            observedCategoryMemberships
                .getOrPut(providerMembershipKey(type, id)) { Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>()) }
                .addAll(validIds)
        }

        private fun exactCategoryIdsByName(type: String, rawName: String?): Set<Int> {
            // A null name becomes empty, normalizes to blank and returns no ids; otherwise only an
            // exact normalized label match counts.
            val normalized = normalizeCategoryLabelStatic(rawName.orEmpty())
            if (normalized.isBlank()) return emptySet()
            return categoryIdsByNormalizedName[type].orEmpty()[normalized].orEmpty()
        }

        // Union of declared, observed and name-matched category ids for an item.
        private fun catalogMemberships(content: Content, type: String): Set<Int> =
            buildSet {
                // With categoryId 3, categoryIds [3, 7], observed {8} and a name match of {7}, the
                // result is {3, 7, 8}, because buildSet removes duplicates and every source skips
                // ids of zero or below.
                content.categoryId?.takeIf { it > 0 }?.let(::add)
                content.categoryIds.orEmpty().filter { it > 0 }.forEach(::add)
                observedCategoryMemberships[providerMembershipKey(type, content.id)]
                    .orEmpty()
                    .filter { it > 0 }
                    .forEach(::add)
                addAll(exactCategoryIdsByName(type, content.categoryName))
            }
    }
}
