/*
 * Wraps the repository's catalog visibility check as a callable object.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

private class CatalogVisibilityPredicate {
    operator fun invoke(content: Content): Boolean = ContentRepository.isCatalogVisible(content)
}
