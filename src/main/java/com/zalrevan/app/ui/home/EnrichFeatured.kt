/*
 * Asks the repository to add a movie backdrop to one item. Any failure other than cancellation is
 * logged and the original item is returned, so callers always get a value.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException

internal suspend fun HomeViewModel.enrichFeatured(content: Content): Content {
    return try {
        repository.enrichMovieBackdrop(content)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        PerformanceTrace.error("home_featured_enrichment_failed", error)
        content
    }
}
