/*
 * Builds the home screen's rails and fills them lazily as they come into view. Fixed virtual rails
 * are defined by specs whose selectors match real catalog categories. Resolving a spec yields
 * category targets, and the previews for those targets are fetched in parallel and merged into one
 * rail. buildHomeSections assembles the rails from cached state, and onHomeSectionVisible starts
 * loading a rail when it appears. The loading, loaded and failed key sets decide whether a rail
 * shows a spinner, an error or items, and opening a virtual category first cancels all pending
 * rail work.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.VirtualCategoryTarget
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.util.CategoryLabelFormatter
import com.zalrevan.app.util.CategoryMenuPolicy
import com.zalrevan.app.util.ContentVisibilityPolicy
import com.zalrevan.app.util.HomeRailPolicy
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Caps each target's fetch and also the merged preview; the rails themselves show only the
         * first 10 of these.
         */
        private const val VIRTUAL_PREVIEW_LIMIT = 60
        /**
         * Five minutes, i.e. 300,000 ms: a loaded subcategory rail that becomes visible again is
         * only re-requested once its last validation is older than this.
         */
        private const val SUBCATEGORY_TTL_MS = 5 * 60_000L
        /**
         * A category whose normalized name is in this set never gets its own canonical rail (see
         * shouldRenderCanonicalCategoryRail).
         */
        internal val GENERIC_CURATED_CATEGORY_NAMES = setOf(
            "anime",
            "animes",
            "dorama",
            "doramas"
        )

        // Gêneros exibidos agrupando categorias reais do catálogo.
        private val HOME_GENRE_ORDER = listOf(
            "action-adventure",
            "comedy",
            "suspense-thriller-crime",
            "horror",
            "fiction-fantasy",
            "animation-family",
            "romance",
            "documentaries",
            "religious"
        )

        /**
         * Each spec lists selectors that are all applied, and their matches are combined. buildMap
         * keeps insertion order, so the genre specs come after the fixed ones.
         */
        private val VIRTUAL_SPECS_BY_KEY: Map<String, VirtualRailSpec> = buildMap {
            // Exact selectors come before prefix selectors, so their categories lead the target
            // list. A category hit by both kinds is kept once, because resolveVirtualTargets
            // dedupes on type and id.
            put(
                "launches",
                VirtualRailSpec(
                    key = "launches",
                    title = "Lançamentos",
                    selectors = listOf(
                        VirtualSelector("movie", exactNames = setOf("lancamentos 2026")),
                        VirtualSelector("series", exactNames = setOf("lancamentos 2026")),
                        VirtualSelector(
                            "movie",
                            prefixes = listOf("lancamentos"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        ),
                        VirtualSelector(
                            "series",
                            prefixes = listOf("lancamentos"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        )
                    )
                )
            )
            // Only prefix selectors here, so no exact name is required for a category to join this
            // rail.
            put(
                "launches-subtitled",
                VirtualRailSpec(
                    key = "launches-subtitled",
                    title = "Lançamentos Dublados",
                    selectors = listOf(
                        VirtualSelector(
                            "movie",
                            prefixes = listOf("lancamentos dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        ),
                        VirtualSelector(
                            "series",
                            prefixes = listOf("lancamentos dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        )
                    )
                )
            )
            // Series only; no movie category can feed this rail.
            put(
                "animes",
                VirtualRailSpec(
                    key = "animes",
                    title = "Animes",
                    selectors = listOf(
                        VirtualSelector(
                            "series",
                            exactNames = setOf("animes dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        ),
                        VirtualSelector(
                            "series",
                            prefixes = listOf("animes dublados"),
                            excludedTokens = ChannelIdentityPolicy.UNDUBBED_TOKENS + ChannelIdentityPolicy.LOCALIZED_TOKENS
                        )
                    )
                )
            )
            // Each content type accepts either the chronological list name or the bare brand name.
            put(
                "dc",
                VirtualRailSpec(
                    key = "dc",
                    title = "DC",
                    selectors = listOf(
                        VirtualSelector(
                            "movie",
                            exactNames = setOf("filmes dc em ordem cronologica", "dc")
                        ),
                        VirtualSelector(
                            "series",
                            exactNames = setOf("series dc em ordem cronologica", "dc")
                        )
                    )
                )
            )
            put(
                "marvel",
                VirtualRailSpec(
                    key = "marvel",
                    title = "Marvel",
                    selectors = listOf(
                        VirtualSelector(
                            "movie",
                            exactNames = setOf("filmes marvel em ordem cronologica", "marvel")
                        ),
                        VirtualSelector(
                            "series",
                            exactNames = setOf("series marvel em ordem cronologica", "marvel")
                        )
                    )
                )
            )
            put(
                "doramas",
                VirtualRailSpec(
                    key = "doramas",
                    title = "Doramas",
                    selectors = listOf(
                        VirtualSelector("series", exactNames = setOf("doramas")),
                        VirtualSelector("series", prefixes = listOf("doramas"))
                    )
                )
            )
            // Genre rails use a single canonical_category selector on their own key. The title
            // falls back to the raw key when the registry has no entry for it.
            HOME_GENRE_ORDER.forEach { key ->
                put(
                    key,
                    VirtualRailSpec(
                        key = key,
                        title = HomeGenreRegistry.byKey(key)?.title ?: key,
                        selectors = listOf(VirtualSelector("canonical_category", exactNames = setOf(key)))
                    )
                )
            }
        }
    }

    /**
     * Debounce: each call cancels the pending publish and waits 48 ms again, so a burst of calls
     * within that window ends in a single publishSectionsIfChanged.
     */
    internal fun scheduleHomePublish(persist: Boolean) {
        homePublishJob?.cancel()
        homePublishJob = viewModelScope.launch {
            delay(48)
            publishSectionsIfChanged()
        }
    }

    /**
     * The order of additions below is the on-screen rail order. Server-driven mode skips all local
     * assembly.
     */
    private fun buildHomeSections(): List<HomeSection> {
        if (serverDrivenMode) return buildServerDrivenHomeSections()
        val sections = mutableListOf<HomeSection>()

        // Known stale identities are dropped before the visibility filter. The rail is added only
        // if at least one item survives, capped at 10.
        val validContinue = continueWatching.filterNot { ContentRepository.isKnownStaleIdentity(it) }
        homeVisibleContents(validContinue).take(10).takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Continuar assistindo", it))
        }
        val validSaved = savedList.filterNot { ContentRepository.isKnownStaleIdentity(it) }
        homeVisibleContents(validSaved).take(10).takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Favoritos", it))
        }
        // Only the hubs list is set, and the section is omitted when no hub is available.
        availableStreamingHubs().takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Streamings", hubs = it))
        }

        // Games allow up to 40 items, unlike the 10 used by the other rails.
        homeVisibleContents(todayGamesCache).take(40).takeIf { it.isNotEmpty() }?.let {
            sections.add(HomeSection("Jogos de Hoje", it))
        }

        // Only launches, animes and doramas pass a cache as their initial preview. This lets those
        // rails appear before categories have loaded.
        addVirtualHomeRail("launches", launchesCache)?.let(sections::add)
        addVirtualHomeRail("launches-subtitled")?.let(sections::add)
        addVirtualHomeRail("animes", animesCache)?.let(sections::add)
        addVirtualHomeRail("dc")?.let(sections::add)
        addVirtualHomeRail("marvel")?.let(sections::add)
        addVirtualHomeRail("doramas", doramasCache)?.let(sections::add)
        // Gêneros curados logo após Doramas.
        HOME_GENRE_ORDER.forEach { key ->
            addVirtualHomeRail(key)?.let(sections::add)
        }
        return sections
    }

    /**
     * Returns null when the key has no spec, or when there are neither targets nor preview items.
     * For example, with categories still empty but a filled launchesCache, the rail is still shown
     * from the cache. Loaded contents replace the preview. The loading and failed flags apply only
     * when items are empty, so a rail with items never shows a spinner or an error.
     */
    private fun addVirtualHomeRail(key: String, initial: List<Content> = emptyList()): HomeSection? {
        val spec = virtualSpec(key) ?: return null
        val targets = resolveVirtualTargets(spec)
        val preview = homeVisibleContents(initial).take(10)
        if (targets.isEmpty() && preview.isEmpty()) return null
        val items = homeVisibleContents(virtualRailContents[key] ?: preview).take(10)
        return HomeSection(
            name = spec.title,
            items = items,
            virtualKey = key,
            lazyLoad = true,
            isLoading = items.isEmpty() && key in loadingVirtualRailKeys,
            loadFailed = items.isEmpty() && key in failedVirtualRailKeys
        )
    }

    private fun virtualSpec(key: String) = VIRTUAL_SPECS_BY_KEY[key]

    /**
     * Without categories no target can match, and the empty result makes callers hide or fail the
     * rail.
     */
    private fun resolveVirtualTargets(spec: VirtualRailSpec): List<VirtualCategoryTarget> {
        if (categories.isEmpty()) return emptyList()
        // Targets follow selector order, then category order within each selector. A selector
        // whose type does not normalize is skipped.
        return buildList {
            spec.selectors.forEach { selector ->
                val type = normalizeHomeCategoryType(selector.type) ?: return@forEach
                categories.asSequence()
                    .filter { category -> virtualTargetMatches(category, type, selector) }
                    .forEach { category ->
                        add(VirtualCategoryTarget(type, category.id, category.name))
                    }
            }
        }
            .distinctBy { "${it.type}:${it.categoryId}" }
    }

    /**
     * Acts only on the first tab. It is blocked only when the home-sections flag is explicitly
     * false, so a null value still passes.
     */
    fun onHomeSectionVisible(section: HomeSection) {
        if (selectedTab != 0 || _isHomeSections.value == false) return
        if (serverDrivenMode) {
            requestEmptyServerRail(section)
            return
        }

        // A virtual key takes priority. Only sections without one go on to the subcategory path.
        val virtualKey = section.virtualKey?.takeIf { it.isNotBlank() }
        if (virtualKey != null) {
            requestVirtualHomeRail(virtualKey)
            return
        }

        val categoryId = section.categoryId ?: return
        val categoryType = section.categoryType?.takeIf { it.isNotBlank() } ?: return
        val key = subcategoryKey(categoryType, categoryId)
        // A request already in flight is never duplicated.
        if (key in loadingSubcategoryKeys) return
        // elapsedRealtime is monotonic, so changes to the wall clock cannot make a cache look
        // fresh or stale.
        val now = SystemClock.elapsedRealtime()
        // Example: validated at 100,000 ms, now 350,000 gives 250,000 < 300,000, which is fresh.
        // At 400,001 it is stale. A missing timestamp always counts as stale.
        val cacheFresh = key in loadedSubcategoryKeys &&
            (subcategoryValidatedAtMs[key]?.let { now - it < SUBCATEGORY_TTL_MS } == true)
        if (cacheFresh) return

        val category = categories.firstOrNull {
            it.id == categoryId && normalizeHomeCategoryType(it.type) == normalizeHomeCategoryType(categoryType)
        } ?: Category(categoryId, section.name, categoryType)
        // A rail that was loaded before is reloaded with forceRefresh. A rail never loaded gets a
        // normal first request.
        enqueueSubcategory(category, forceRefresh = key in loadedSubcategoryKeys)
    }

    /**
     * Unlike subcategories, a loaded virtual rail has no TTL and is never requested again here.
     */
    private fun requestVirtualHomeRail(key: String) {
        if (selectedTab != 0 || drawerCategoryPending) return
        if (key in loadedVirtualRailKeys || key in loadingVirtualRailKeys) return
        val spec = virtualSpec(key) ?: return
        val targets = resolveVirtualTargets(spec)
        // No matching categories means the rail is marked failed at once, with no job started.
        if (targets.isEmpty()) {
            failedVirtualRailKeys.add(key)
            publishSectionsIfChanged()
            return
        }
        // Loading is set and the old failure cleared before publishing, so the rail switches to a
        // spinner right away.
        loadingVirtualRailKeys.add(key)
        failedVirtualRailKeys.remove(key)
        publishSectionsIfChanged()
        // Any leftover job for this key is cancelled before the new one is stored.
        virtualRailJobs.remove(key)?.cancel()
        virtualRailJobs[key] = viewModelScope.launch {
            try {
                val preview = loadVirtualHomePreview(targets)
                val safe = homeVisibleContents(preview).take(10)
                virtualRailContents[key] = safe
                loadedVirtualRailKeys.add(key)
                failedVirtualRailKeys.remove(key)
                // These three keys are mirrored into caches that serve as initial rail previews
                // and as drawer fallbacks.
                when (key) {
                    "animes" -> animesCache = safe
                    "doramas" -> doramasCache = safe
                    "launches" -> launchesCache = safe
                }
            } catch (e: CancellationException) {
                // Cancelled by category drawer or ViewModel teardown.
            } catch (e: Throwable) {
                // Any other error marks the rail failed. Because the key is not added to the
                // loaded set, a later visibility event can retry it.
                failedVirtualRailKeys.add(key)
            } finally {
                // Runs on success, failure and cancellation alike, so no path leaves the rail
                // spinning or its job registered.
                loadingVirtualRailKeys.remove(key)
                virtualRailJobs.remove(key)
                publishSectionsIfChanged()
            }
        }
    }

    /**
     * supervisorScope plus runCatching per target means one failing target just contributes an
     * empty list without cancelling its siblings. Results are concatenated in target order and
     * then capped. For example, targets returning 60, 60 and 10 items give only the first target's
     * 60. Types other than movie and series contribute nothing.
     */
    internal suspend fun loadVirtualHomePreview(targets: List<VirtualCategoryTarget>): List<Content> =
        supervisorScope {
            val sources = targets.map { target ->
                async {
                    runCatching {
                        when (target.type) {
                            "movie" -> repository.getMoviesByCategoryPreview(
                                target.categoryId,
                                VIRTUAL_PREVIEW_LIMIT,
                                target.categoryName
                            )
                            "series" -> repository.getSeriesByCategoryPreview(
                                target.categoryId,
                                VIRTUAL_PREVIEW_LIMIT,
                                target.categoryName
                            )
                            else -> emptyList()
                        }
                    }.getOrDefault(emptyList())
                }
            }.awaitAll()
            sources.flatten().take(VIRTUAL_PREVIEW_LIMIT)
        }

    /**
     * Server section metadata is looked up first, by trimmed, lowercased key. The local spec
     * lookup below uses the key as given.
     */
    fun loadHomeVirtualCategory(key: String) {
        val normalizedKey = key.trim().lowercase(Locale.ROOT)
        serverHomeSectionMeta[normalizedKey]?.let { section ->
            drawerCategoryPending = true
            cancelHomeSubcategoryWork()
            cancelVirtualRailWork()
            loadDataJob?.cancel()
            loadDataJob = null
            startCategory(
                request = CategoryRequest(
                    title = section.title,
                    virtualKey = normalizedKey,
                    categoryContextKey = normalizedKey
                ),
                initialPreview = sanitizeScreenContents(section.items).take(24)
            )
            return
        }
        val spec = virtualSpec(key) ?: return
        val targets = resolveVirtualTargets(spec)
        // With no targets nothing happens, and no flag or job is touched.
        if (targets.isEmpty()) return
        drawerCategoryPending = true
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        loadDataJob?.cancel()
        loadDataJob = null
        // Loaded rail contents take priority, then the matching cache. Other keys open with an
        // empty preview.
        val preview = virtualRailContents[key] ?: when (key) {
            "launches" -> launchesCache
            "animes" -> animesCache
            "doramas" -> doramasCache
            else -> emptyList()
        }
        startCategory(
            CategoryRequest(
                title = spec.title,
                virtualKey = key,
                virtualTargets = targets
            ),
            homeVisibleContents(preview).take(24)
        )
    }

    /**
     * Server metadata wins over the local spec title. Null means neither knows the key.
     */
    fun virtualCategoryTitle(key: String): String? =
        serverHomeSectionMeta[key.trim().lowercase(Locale.ROOT)]?.title ?: virtualSpec(key)?.title

    /**
     * Jobs are snapshotted with toList before cancelling, so iteration is not disturbed if a job's
     * completion removes its own entry. Only the loading keys are cleared; the loaded and failed
     * sets are kept.
     */
    private fun cancelVirtualRailWork() {
        serverRailJobs.values.toList().forEach { it.cancel() }
        serverRailJobs.clear()
        virtualRailJobs.values.toList().forEach { it.cancel() }
        virtualRailJobs.clear()
        loadingVirtualRailKeys.clear()
    }

    private fun homeSubcategories(type: String): List<Category> {
        if (!panelCanonicalMode) {
            // Outside canonical mode, selection is left to HomeRailPolicy, passing 2 in recovery
            // mode and 4 otherwise.
            return HomeRailPolicy.select(categories, type, if (recoveryMode) 2 else 4)
        }

        // Posição de cada rail na ordem da Home.
        val railRank = homeRailOrder.withIndex().associate { it.value to it.index }
        // Example: homeRailOrder with series keys for ids 7 then 3 puts category 7 first, then 3.
        // Categories not in the order rank at Int.MAX_VALUE and follow, sorted by id.
        return categories
            .asSequence()
            .filter { normalizeHomeCategoryType(it.type) == type && shouldRenderCanonicalCategoryRail(it) }
            .distinctBy { it.id }
            .sortedWith(
                compareBy<Category> { railRank[subcategoryKey(type, it.id)] ?: Int.MAX_VALUE }
                    .thenBy { it.id }
            )
            .toList()
    }

    /**
     * Checks run on the normalized display name; any single match hides the rail.
     */
    internal fun shouldRenderCanonicalCategoryRail(category: Category): Boolean {
        if (!CategoryMenuPolicy.shouldShowOnHome(category)) return false
        val name = CategoryMenuPolicy.normalizeDisplayName(category.name)
        if (isHomeEventLabel(name)) return false
        if (name == "cinema") return false
        if (ContentVisibilityPolicy.is24HourCategoryLabel(category.name)) return false
        if (ContentVisibilityPolicy.isYoutube24hLabel(category.name)) return false
        if (name in GENERIC_CURATED_CATEGORY_NAMES) return false
        // Launches and top-10 categories are hidden only while their caches hold items. With an
        // empty cache they come back as ordinary rails.
        if (launchesCache.isNotEmpty() && (name.startsWith("lancamentos"))) return false
        if (top10Cache.isNotEmpty() && (name.startsWith("top 10") || name.startsWith("top10"))) return false
        return true
    }

    private fun buildSubcategorySection(category: Category): HomeSection {
        // An unnormalizable type becomes an empty string, which still forms a key.
        val type = normalizeHomeCategoryType(category.type).orEmpty()
        val key = subcategoryKey(type, category.id)
        // Sem estado conhecido, a rail aparece como carregando até ser validada ou falhar.
        val items = homeVisibleContents(subcategoryContents[key].orEmpty())
        return HomeSection(
            name = CategoryLabelFormatter.displayName(category.name),
            items = items,
            categoryId = category.id,
            categoryType = type,
            lazyLoad = true,
            isLoading = key in loadingSubcategoryKeys ||
                (key !in loadedSubcategoryKeys && key !in failedSubcategoryKeys),
            loadFailed = key in failedSubcategoryKeys
        )
    }
}
