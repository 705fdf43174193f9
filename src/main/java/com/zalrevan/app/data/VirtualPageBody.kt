/*
 * Builds one page for a virtual category by drawing items from several remote category feeds in
 * turn, each through the screen API with its own saved cursor. The returned BrowseCursor records
 * offsets, versions, remote cursors and finished targets, so passing it back resumes each feed
 * where it stopped.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import kotlin.math.min

suspend fun ContentRepository.browseVirtualPageBody(
    limit: Int,
    targets: List<VirtualCategoryTarget>,
    cursor: BrowseCursor?,
): BrowsePage {
    require(limit in 1..200)
    // Drops targets whose type does not normalize or whose id is not positive, and keeps only the
    // first of any duplicate type:id pair.
    val normalizedTargets = targets
        .mapNotNull { target ->
            val type = normalizeCategoryType(target.type) ?: return@mapNotNull null
            if (target.categoryId <= 0) return@mapNotNull null
            target.copy(type = type)
        }
        .distinctBy { "${it.type}:${it.categoryId}" }
    if (normalizedTargets.isEmpty()) {
        return BrowsePage(emptyList(), BrowseCursor(completed = setOf("virtual-empty")), false, false)
    }

    val start = cursor ?: BrowseCursor()
    val offsets = start.offsets.toMutableMap()
    val versions = start.versions.toMutableMap()
    val completed = start.completed.toMutableSet()
    val remoteCursors = start.remoteCursors.toMutableMap()
    val result = ArrayList<Content>(limit)
    val seen = HashSet<Pair<ContentType, Int>>()
    val pendingTargetCount = normalizedTargets.count { "${it.type}:${it.categoryId}" !in completed }.coerceAtLeast(1)
    // Splits limit evenly over unfinished targets, rounding up, then clamps to 8..40; for example,
    // limit 50 over 3 pending targets gives 17, while limit 200 over 2 gives 100, capped to 40.
    val perTargetLimit = ((limit + pendingTargetCount - 1) / pendingTargetCount).coerceIn(8, 40)

    for (target in normalizedTargets) {
        if (result.size >= limit) break
        val key = "${target.type}:${target.categoryId}"
        if (key in completed) continue
        val targetBudget = min(perTargetLimit, limit - result.size).coerceAtLeast(1)
        val page = ScreenApiGateway.catalogByCursor(target.type, target.categoryId, remoteCursors[key], targetBudget) ?: continue
        // The seen set drops items already taken from earlier targets in this call, and take stops
        // the page at limit.
        result += page.items
            .filter { ContentRepository.isScreenApiVisible(it) }
            .filter { seen.add(it.type to it.id) }
            .take(limit - result.size)
        // The offset grows by the raw page size, counting items that the filters removed.
        offsets[key] = (offsets[key] ?: 0) + page.items.size
        versions[key] = page.version
        val nextCursor = page.nextCursor?.takeIf { it.isNotBlank() }
        // A target is finished once the server reports no more items or sends a blank cursor, and
        // it is then skipped on later calls.
        if (page.hasMore && nextCursor != null) {
            remoteCursors[key] = nextCursor
        } else {
            remoteCursors.remove(key)
            completed += key
        }
    }

    val uniqueResult = result
        .distinctBy { it.type to it.id }

    val targetKeys = normalizedTargets.map { "${it.type}:${it.categoryId}" }.toSet()

    return BrowsePage(
        items = uniqueResult,
        cursor = BrowseCursor(
            offsets = offsets,
            versions = versions,
            completed = completed,
            remoteCursors = remoteCursors,
        ),
        hasMore = targetKeys.any { it !in completed },
        restarted = false,
    )
}
