/*
 * Predicate accepting content only when ContentRepository.isCatalogVisible returns true.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal object CatalogVisibleFilter : (Content) -> Boolean {
    override fun invoke(content: Content): Boolean {
        return ContentRepository.isCatalogVisible(content)
    }
}
