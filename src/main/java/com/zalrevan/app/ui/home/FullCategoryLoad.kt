/*
 * Loads one page of the full catalog for a category request and publishes it as the category's
 * content. It picks a repository source, filters the page on Dispatchers.Default, then merges the
 * result with content already loaded or replaces that content. It shares state with the view
 * model: browseCursor, fullCategoryContent and the loading and error flows. Every step after a
 * suspension checks that activeCategoryRequest is still this request by identity, so results from
 * a replaced request are dropped.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.browsePage
import com.zalrevan.app.util.PerformanceTrace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.loadFullCategory(
    request: HomeViewModel.CategoryRequest
) {
    val fullCategoryStartedAt = PerformanceTrace.now()
    try {
        val serverSection = request.serverSectionKey
        val virtualKeys = request.virtualTargets
        // The source is chosen in a fixed order: the today_games key fetches 40 items with no
        // cursor, then a server section, then virtual targets, and otherwise a generic browse of
        // 48 items from browseCursor.
        val page = when {
            request.virtualKey == "today_games" -> repository.browseTodayGamesPage(limit = 40)
            !serverSection.isNullOrBlank() -> repository.browseServerSectionPage(
                sectionKey = serverSection,
                cursor = browseCursor,
                limit = 48
            )
            !virtualKeys.isNullOrEmpty() -> repository.browseVirtualPage(
                targets = virtualKeys,
                cursor = browseCursor,
                limit = 48
            )
            else -> {
                // ContentRepositoryBrowsePage's browsePage (the screen API first, then the local
                // catalog); absent type and keywords stay null, as it reads them.
                repository.browsePage(
                    topLevelType = request.topLevelType,
                    categoryType = request.categoryType,
                    categoryId = request.categoryId,
                    categoryName = request.categoryName,
                    keywords = request.curatedKeywords,
                    cursor = browseCursor,
                    limit = 48
                )
            }
        }
        val catalogItems = withContext(Dispatchers.Default) { filterCategoryPage(page) }
        // A newer request replaced this one while it was suspended, so its page is discarded
        // without touching shared state.
        if (activeCategoryRequest !== request) return

        // An empty first section page keeps the preview content already shown.
        if (!serverSection.isNullOrBlank() && browseCursor == null && catalogItems.isEmpty() && fullCategoryContent.isNotEmpty()) {
            // Leaving fullCategoryLoaded false lets a later attempt fetch this section again.
            fullCategoryLoaded = false
            if (isClosedChannels()) {
                _categoryError.value =
                    "Não foi possível completar os canais. Toque aqui para tentar novamente."
            }
            _isLoading.value = false
            PerformanceTrace.event(
                "section_page_kept_preview",
                "key=${request.serverSectionKey},items=${fullCategoryContent.size}"
            )
            return
        }
        // The page is appended only when it continues from a cursor. A first page (null cursor) or
        // a page with restarted set replaces what was loaded.
        val preserveLoadedItems = browseCursor != null && !page.restarted
        val accumulated = withContext(Dispatchers.Default) {
            combineCategoryItems(
                if (preserveLoadedItems) fullCategoryContent else emptyList(),
                catalogItems
            )
        }
        if (activeCategoryRequest !== request) return
        // The preview job is cancelled so it cannot overwrite the full content being published
        // here.
        categoryPreviewJob?.cancel()
        browseCursor = page.cursor
        fullCategoryContent = accumulated
        fullCategoryLoaded = !page.hasMore
        visibleCategoryCount = accumulated.size
        _categoryContent.value = accumulated
        // Featured items come from at most the first 240 accumulated entries.
        updateFeatured(accumulated.take(240))
        // EPG enrichment covers only this page's items, not the whole accumulated list.
        scheduleLiveEpgEnrichment(request = request, visibleContents = catalogItems)
        PerformanceTrace.mark(
            name = "category_visible_page",
            startedAt = fullCategoryStartedAt,
            detail = "items=${catalogItems.size}, accumulated=${accumulated.size}"
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it stops the coroutine instead of being reported as a
        // catalog error.
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("category_catalog_failed", e)
        if (activeCategoryRequest === request) {
            _categoryError.value =
                "Não foi possível completar o catálogo. Toque aqui para tentar novamente."
        }
    } finally {
        // Only the active request clears the loading flags. A stale request leaves them for the
        // request that replaced it.
        if (activeCategoryRequest === request) {
            fullCategoryLoading = false
            _isLoading.value = false
        }
    }
}
