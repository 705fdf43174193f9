/*
 * Builds a preview of at most ten items from several virtual category targets: each target is
 * fetched in turn, a failing target is logged and skipped, and the results are interleaved
 * round-robin before sanitizing.
 *
 * Wraps a call that asks the home view model for preview contents of the given virtual category
 * targets.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.VirtualCategoryTarget
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceIn

internal class VirtualHomePreviewLoader(
    private val model: HomeViewModel,
    private val targets: List<VirtualCategoryTarget>
) {
    suspend fun load(): List<Content> {
        if (targets.isEmpty()) return emptyList()
        // Each target asks for its ceiling share plus one, kept within 2..10; three targets give
        // 12/3+1 = 5, and one target gives 11, capped to 10.
        val perTarget = (((10 + targets.size - 1) / targets.size) + 1).coerceIn(2, 10)
        val groups = targets.map { target ->
            try {
                model.repository.getFastVirtualHomePreview(target, perTarget)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                PerformanceTrace.error("home_virtual_target_failed", failure)
                emptyList()
            }
        }
        // Round-robin over the per-target results until the preview is full.
        val interleaved = buildList {
            val maxSize = groups.maxOfOrNull { it.size } ?: 0
            for (index in 0 until maxSize) {
                groups.forEach { group ->
                    group.getOrNull(index)?.let(::add)
                    // Stops both loops at ten items; group sizes 5,5,5 yield a0,b0,c0,a1,…,a3.
                    if (size >= 10) return@buildList
                }
            }
        }
        return model.sanitizeContents(interleaved, true).take(10)
    }

    suspend operator fun invoke(): List<Content> = model.loadVirtualHomePreview(targets)
}
