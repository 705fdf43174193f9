/*
 * Keys content by its type-and-id pair, keeping same-id items of different types distinct.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

internal object ServerSectionKeyMapper : (Content) -> Pair<ContentType, Int> {
    override fun invoke(item: Content): Pair<ContentType, Int> = item.type to item.id
}
