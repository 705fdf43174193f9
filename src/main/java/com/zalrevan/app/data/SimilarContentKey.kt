/*
 * Keys content by a type and id pair, so equal ids of different types stay apart.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

internal object SimilarContentKey : (Content) -> Pair<ContentType, Int> {
    override fun invoke(candidate: Content): Pair<ContentType, Int> = candidate.type to candidate.id
}
