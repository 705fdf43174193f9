/*
 * Exposes ContentRepository.resolveKnownContentIdentity as a (Content) -> Content object, so the
 * resolver can be passed as a mapping function.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.model.Content

internal object KnownContentIdentityResolver : (Content) -> Content {
    override fun invoke(content: Content): Content {
        return ContentRepository.resolveKnownContentIdentity(content)
    }
}
