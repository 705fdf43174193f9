/*
 * Paints a quick category preview when nothing is known yet, then hands off to the full category
 * load. The load waits at most 1.5 s. Results go through sanitizeContents on Dispatchers.Default
 * and are published, capped at 24 items, only while the request is still active and browseCursor
 * is null. The finally block always runs for the active request: it clears categoryPreviewJob,
 * ends loading, sets a timeout message if nothing is shown, and starts the full load unless one is
 * loaded or running.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun HomeViewModel.startCategoryStream(known: List<Content>, request: HomeViewModel.CategoryRequest) {
    try {
        if (known.isEmpty()) {
            val previewStartedAt = PerformanceTrace.now()
            // A timeout yields null, which orEmpty turns into an empty preview instead of an
            // error.
            val preview = withTimeoutOrNull(1_500L) { loadCategoryStreamPreview(request) }.orEmpty()
            // The identity check drops stale results if another category became active during the
            // wait.
            if (activeCategoryRequest === request) {
                val ready = withContext(Dispatchers.Default) { sanitizeContents(preview, true).take(24) }
                if (ready.isNotEmpty() && browseCursor == null) {
                    fullCategoryContent = ready
                    visibleCategoryCount = ready.size
                    _categoryContent.value = ready
                    _isLoading.value = false
                    updateFeatured(ready.take(240))
                    scheduleLiveEpgEnrichment(request, ready)
                    PerformanceTrace.mark("category_preview_painted", previewStartedAt, "items=${ready.size}")
                }
            }
        }
    } catch (throwable: CancellationException) {
        // Cancellation is rethrown so it propagates rather than being logged as a preview failure.
        throw throwable
    } catch (throwable: Exception) {
        PerformanceTrace.error("category_preview_failed", throwable)
    } finally {
        if (activeCategoryRequest === request) {
            categoryPreviewJob = null
            _isLoading.value = false
            if (_categoryContent.value.isNullOrEmpty() && _categoryError.value == null) {
                _categoryError.value = "A categoria demorou para responder. Toque para carregar mais."
            }
            PerformanceTrace.event("category_progressive_stream_ready", "items=${_categoryContent.value.orEmpty().size}")
            if (!fullCategoryLoaded && !fullCategoryLoading) startFullCategoryLoad(request)
        }
    }
}
