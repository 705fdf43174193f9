/*
 * Predicate accepting content only when ContentRepository.isScreenApiVisible returns true.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal object ServerSectionVisibleFilter : (Content) -> Boolean {
    override fun invoke(content: Content): Boolean = ContentRepository.isScreenApiVisible(content)
}
