/*
 * Runs the catalog search screen and exposes the result as one LiveData state. Each query waits
 * briefly, loads category membership when the hub scope needs it, publishes preview hits, then
 * fetches movie, series and live pages in parallel. Those pages are merged by score into one list.
 * A generation counter tags every request, and ensureCurrent aborts any coroutine whose request
 * was superseded, so only the latest query publishes. stageHits and windows hold per-type hits and
 * paging cursors shared by search, fetchPages and loadMoreResults. publish filters and pages that
 * list and picks the message shown.
 */
package com.zalrevan.app.ui.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zalrevan.app.data.CatalogWindow
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.CatalogTextIndex
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SearchResultPager

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel : ViewModel() {
    private val repository = ContentRepository()
    private val _state = MutableLiveData(SearchUiState())
    val state: LiveData<SearchUiState> = _state

    /**
     * Hits per content type, replaced on a fresh fetch or extended on append; merge flattens all
     * of them into the visible order.
     */
    private val stageHits = mutableMapOf<ContentType, List<CatalogTextIndex.Hit<Content>>>()
    /**
     * Paging cursor per type from the last fetch; any window with hasMore keeps load-more enabled.
     */
    private val windows = mutableMapOf<ContentType, CatalogWindow<CatalogTextIndex.Hit<Content>>>()
    private var allResults: List<Content> = emptyList()
    private var visibleLimit = PAGE_SIZE
    private var searchJob: Job? = null
    /**
     * Bumped by every search call; coroutines capture their value and compare it in ensureCurrent.
     */
    private var generation = 0L
    private var scope: HubSearchScope? = null
    private var categoryMembership: Set<Pair<ContentType, Int>> = emptySet()
    /**
     * Set only when categories came back non-empty, so an empty or failed load is retried on the
     * next search.
     */
    private var membershipLoaded = false
    private var membershipUnavailable = false
    private var selectedType: ContentType? = null
    private var queryStartedAt = 0L
    private var nextPageFailed = false
    private var detailOpened = false
    /**
     * Records that a search was still loading when a detail screen opened, so
     * discardKnownStaleResults restarts it instead of filtering.
     */
    private var needsResume = false
    private var stageStatus: String? = null

    /**
     * Re-runs the current query when the catalog version rises past the last one seen. It first
     * joins the running job so the restart does not race it. It skips the restart while a detail
     * screen is open or the normalized query is under 2 characters.
     */
    init { viewModelScope.launch { var observed = ContentRepository.catalogUpdates.value; ContentRepository.catalogUpdates.collect { version -> if (version > observed) { searchJob?.join(); observed = ContentRepository.catalogUpdates.value; membershipLoaded = false; val query = _state.value?.query.orEmpty(); if (!detailOpened && CatalogTextIndex.normalize(query).length >= 2) search(query) } } } }

    fun setHubScope(hubKey: String?) {
        val next = HubSearchScope.fromKey(hubKey)
        if (scope == next) return
        scope = next
        // A scope allowing exactly one type locks the filter to that type; otherwise the filter is
        // cleared.
        selectedType = next?.allowedTypes?.singleOrNull()
        categoryMembership = emptySet(); membershipLoaded = false
        search(_state.value?.query.orEmpty())
    }

    fun setTypeFilter(type: ContentType?) {
        val scoped = when {
            // A null or scope-allowed type is accepted, but a single-type scope overrides it. With
            // a LIVE-only scope, null becomes LIVE, while MOVIE hits the else branch and is
            // ignored.
            type == null || scope?.allowedTypes?.contains(type) != false -> scope?.allowedTypes?.singleOrNull() ?: type
            else -> return
        }
        if (selectedType == scoped) return
        selectedType = scoped
        search(_state.value?.query.orEmpty())
    }

    private fun initialMessage(): String = scope?.initialMessage ?: "Digite o nome de um canal, filme ou série."

    private fun accepts(content: Content): Boolean =
        (selectedType == null || content.type == selectedType) && (scope?.accepts(content, categoryMembership) != false)

    fun search(rawQuery: String) {
        val query = rawQuery.trim()
        // Incrementing first makes every older coroutine fail ensureCurrent, even if cancel below
        // arrives late.
        val request = ++generation
        queryStartedAt = PerformanceTrace.now()
        searchJob?.cancel()
        needsResume = false
        nextPageFailed = false; membershipUnavailable = false
        visibleLimit = PAGE_SIZE; allResults = emptyList(); stageHits.clear(); windows.clear(); stageStatus = null
        // Queries under 2 normalized characters never touch the repository; the state only carries
        // a hint message.
        if (CatalogTextIndex.normalize(query).length < 2) {
            _state.value = SearchUiState(query, message = if (query.isEmpty()) initialMessage() else "Digite pelo menos 2 caracteres.", selectedType = selectedType); return
        }
        publish(query, emptyList(), true, "Consultando o catálogo…")
        searchJob = viewModelScope.launch {
            val trace = PerformanceTrace.now()
            try {
                // Acts as a debounce: typing again calls search, which cancels this job before any
                // network call.
                delay(220)
                if (scope?.requiresMembership == true && !membershipLoaded) {
                    // A failed category load degrades to an empty list rather than failing the
                    // search. Cancellation is rethrown so superseded work still stops.
                    val categories = try { repository.getCategories() } catch (e: CancellationException) { throw e } catch (e: Exception) { PerformanceTrace.error("search_membership_failed", e); emptyList() }
                    ensureCurrent(request)
                    categoryMembership = scope!!.categoryMembership(categories); membershipLoaded = categories.isNotEmpty(); membershipUnavailable = !membershipLoaded
                    // Marking the search as failed blocks loadMoreResults and shows the retry
                    // message until search runs again.
                    if (membershipUnavailable) nextPageFailed = true
                }
                val preview = repository.searchPreviewHits(query).filter { accepts(it.item) }
                ensureCurrent(request)
                stageHits.putAll(preview.groupBy { it.item.type })
                val merged = merge(stageHits.values.flatten())
                ensureCurrent(request); publish(query, merged, true, "Consultando o catálogo…"); if (merged.isNotEmpty()) PerformanceTrace.mark("search_first_results", trace, "count=${merged.size}")
                fetchPages(query, append = false, request = request)
                PerformanceTrace.mark("search_complete", trace, "count=${allResults.size}")
            } catch (_: CancellationException) { ensureCurrent(request); nextPageFailed = true; publish(query, emptyList(), false, "A busca foi interrompida. Toque em tentar novamente.") }
            catch (e: Exception) { ensureCurrent(request); PerformanceTrace.error("search_failed", e); nextPageFailed = true; publish(query, allResults, false, "Não foi possível completar a busca. Toque em tentar novamente.") }
        }
    }

    // Aborts work belonging to a query that has since been replaced.
    private suspend fun ensureCurrent(request: Long) {
        coroutineContext.ensureActive()
        if (request != generation) throw CancellationException("Busca substituída")
    }

    /**
     * Launches one child per eligible provider and consumes their results in completion order,
     * publishing after each. If any provider reports the catalog restarted, everything is cleared
     * and fetched once more from scratch. A second restart throws.
     */
    private suspend fun fetchPages(query: String, append: Boolean, request: Long, allowRestart: Boolean = true): Unit = coroutineScope {
        // On append, only types whose window still has more pages are queried; scope and type
        // filter narrow the list further.
        ensureCurrent(request); val stages = listOf(Triple("vod", ContentType.MOVIE, "filmes"), Triple("series", ContentType.SERIES, "séries"), Triple("live", ContentType.LIVE, "canais"))
            .filter { scope?.allowedTypes?.contains(it.second) ?: true }.filter { selectedType == null || selectedType == it.second }.filter { !append || windows[it.second]?.hasMore == true }
        // Capacity 3 equals the maximum number of stages, so senders never suspend. The snapshot
        // fixes the base that appended items extend.
        val channel = Channel<Stage>(3); val snapshot = stageHits.toMap()
        // A failed provider sends a null page instead of throwing, so the other stages still
        // complete. Cancellation yields null only when this request is still current.
        stages.forEach { (providerType, contentType, label) ->
            launch { val result = try { ScopedSearchPaging.collect(if (append) windows[contentType] else null, PAGE_SIZE, maxPages = if (scope?.requiresMembership == true) SCOPED_BATCH_PAGES else 1, accepts = { accepts(it.item) }) { offset, tags -> repository.searchCatalogPage(providerType, query, offset, tags, PAGE_SIZE) } } catch (_: CancellationException) { ensureCurrent(request); null } catch (e: Exception) { PerformanceTrace.error("search_page_failed", e, "type=$providerType"); null }; ensureCurrent(request); channel.send(Stage(contentType, result, label)) }
        }
        var restarted = false; val failed = mutableListOf<String>()
        repeat(stages.size) { completed ->
            val finishedStage = channel.receive(); ensureCurrent(request); val result = finishedStage.page
            // A restarted window replaces the stored hits because earlier offsets no longer match
            // the catalog. Otherwise an append adds to the snapshot.
            if (result != null) { if (result.restarted) restarted = true; stageHits[finishedStage.type] = (if (!append || result.restarted) emptyList() else snapshot[finishedStage.type].orEmpty()) + result.items; windows[finishedStage.type] = result } else { failed += finishedStage.label; nextPageFailed = true }
            // With 3 stages, the first result gives remaining 2 and keeps the loading text. Only
            // the last result can show a partial-failure message or null.
            val remaining = stages.size - completed - 1; val status = when { remaining > 0 -> "Consultando o catálogo…"; failed.isNotEmpty() -> "Busca parcial: falha ao carregar ${failed.joinToString(", ")}. Toque em tentar novamente."; membershipUnavailable -> "Busca parcial: não foi possível conferir todas as categorias. Toque em tentar novamente."; else -> null }
            // During append, the list is published once after the last stage so visible items are
            // not reordered mid-load. Restarted rounds never publish stale hits.
            if (!restarted && !(append && remaining > 0)) { val merged = merge(stageHits.values.flatten()); ensureCurrent(request); publish(query, merged, loading = remaining > 0, status = status) }
        }
        channel.close()
        if (restarted) {
            windows.clear(); stageHits.clear(); visibleLimit = PAGE_SIZE
            if (!allowRestart) error("Catálogo mudou novamente durante a busca")
            // Clears failures from the aborted round but keeps the block caused by missing
            // membership.
            nextPageFailed = membershipUnavailable
            fetchPages(query, append = false, request = request, allowRestart = false); return@coroutineScope
        }
        // With no eligible stages, the receive loop never publishes, so loading is ended here.
        if (stages.isEmpty()) publish(query, allResults, false, null)
    }

    /**
     * Sorts by descending score, then title. distinctBy keeps the first, highest-scored hit for
     * each type and id pair.
     */
    private suspend fun merge(hits: List<CatalogTextIndex.Hit<Content>>) = withContext(Dispatchers.Default) {
        hits.sortedWith(compareByDescending<CatalogTextIndex.Hit<Content>> { it.score }.thenBy { it.title }).map { it.item }
            .distinctBy { it.type to it.id }
    }

    private fun publish(query: String, results: List<Content>, loading: Boolean, status: String?) {
        // allResults always holds the filtered list, so load-more slicing and stale filtering work
        // on accepted items only.
        allResults = results.filter { accepts(it) }; stageStatus = status
        val pageResult = SearchResultPager.page(allResults, selectedType, visibleLimit)
        // More is available if the local list exceeds the visible limit or any provider window has
        // further pages.
        val more = pageResult.hasMore || windows.values.any { it.hasMore }
        val message = status ?: when {
            query.isEmpty() -> initialMessage()
            more && pageResult.total == 0 -> "Ainda não encontramos resultados${scope?.let { " em ${it.label}" }.orEmpty()}. Toque em carregar mais para continuar."
            pageResult.total == 0 -> "Nenhum resultado encontrado${scope?.let { " em ${it.label}" } ?: " neste filtro"}."
            more -> "${pageResult.contents.size} resultados carregados. Role ou toque em carregar mais."
            else -> "${pageResult.total} resultado${if (pageResult.total == 1) "" else "s"}${scope?.let { " em ${it.label}" }.orEmpty()}"
        }
        _state.value = SearchUiState(query, pageResult.contents, loading, message, selectedType, pageResult.total, more, queryStartedAt, nextPageFailed)
    }

    fun loadMoreResults() {
        val current = _state.value ?: return
        if (!current.hasMore || searchJob?.isActive == true || detailOpened || nextPageFailed) return
        visibleLimit += PAGE_SIZE
        // Grows the visible slice locally when enough results are already held. With 150 held and
        // the limit going from 60 to 120, nothing is fetched.
        if (visibleLimit <= allResults.size) { publish(current.query, allResults, false, null); return }
        // Uses the current generation without incrementing it, so a new search still supersedes
        // this page load.
        val request = generation
        searchJob = viewModelScope.launch {
            publish(current.query, allResults, true, "Carregando mais resultados…")
            try { fetchPages(current.query, append = true, request = request) } catch (_: CancellationException) { ensureCurrent(request); nextPageFailed = true; publish(current.query, allResults, false, "A busca foi interrompida. Toque em tentar novamente.") } catch (e: Exception) { ensureCurrent(request); PerformanceTrace.error("search_next_page_failed", e); nextPageFailed = true; publish(current.query, allResults, false, "Não foi possível carregar mais resultados. Toque em tentar novamente.") }
        }
    }

    fun retry() = search(_state.value?.query.orEmpty())
    fun prepareForDetail() {
        detailOpened = true
        // The search is cancelled, so needsResume remembers whether it had to be rerun.
        needsResume = _state.value?.loading == true
        searchJob?.cancel(); ContentRepository.cancelCatalogLoads()
    }
    fun resumeAfterDetailFailure() { detailOpened = false; _state.value?.query?.takeIf { it.isNotBlank() }?.let(::search) }
    fun discardKnownStaleResults() {
        detailOpened = false
        val current = _state.value ?: return
        if (needsResume) { needsResume = false; search(current.query); return }
        // Without a pending resume, only items the repository reports as stale are dropped, and
        // the previous loading flag and status are kept.
        val results = allResults.filterNot { ContentRepository.isKnownStaleIdentity(it) }
        publish(current.query, results, current.loading, stageStatus)
    }

    override fun onCleared() { searchJob?.cancel(); allResults = emptyList(); stageHits.clear(); windows.clear(); super.onCleared() }

    /**
     * A null page marks that content type as failed for this round; label names it in the
     * partial-failure message.
     */
    private data class Stage(
        val type: ContentType,
        val page: CatalogWindow<CatalogTextIndex.Hit<Content>>?,
        val label: String
    )

    private companion object {
        const val PAGE_SIZE = 60
        /**
         * Scoped searches fetch several pages per batch because membership filtering can discard
         * most hits on a page.
         */
        private const val SCOPED_BATCH_PAGES = 6
    }
}
