/*
 * Maps each Content to itself, leaving every row exactly as it was read.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal object CategoryPageIdentity : (Content) -> Content {
    override fun invoke(content: Content): Content = content
}
