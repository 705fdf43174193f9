/*
 * Maps each Content to itself, passing rows through unchanged.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal object SearchPageIdentity : (Content) -> Content {
    override fun invoke(content: Content): Content = content
}
