/*
 * Wraps a call that asks the home view model for preview contents of the given virtual category
 * targets.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.VirtualCategoryTarget
import com.zalrevan.app.model.Content

private class VirtualHomePreviewLoader(
    private val model: HomeViewModel,
    private val targets: List<VirtualCategoryTarget>
) {
    suspend operator fun invoke(): List<Content> = model.loadVirtualHomePreview(targets)
}
