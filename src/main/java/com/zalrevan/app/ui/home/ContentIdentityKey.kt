/*
 * Builds a (type, id) key, so a movie and a series that share id 5 get different keys.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

internal object ContentIdentityKey : (Content) -> Pair<ContentType, Int> {
    override fun invoke(content: Content): Pair<ContentType, Int> = content.type to content.id
}
