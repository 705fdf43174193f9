/*
 * Exposes ContentRepository.isKnownStaleIdentity as a (Content) -> Boolean object that can be
 * passed as a predicate.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.model.Content

internal object KnownStaleIdentityPredicate : (Content) -> Boolean {
    override fun invoke(content: Content): Boolean = ContentRepository.isKnownStaleIdentity(content)
}
