/*
 * Wraps DetailActivity as a Function1 callback that forwards each chosen Content to
 * openSimilarContent.
 */
package com.zalrevan.app.ui.detail

import com.zalrevan.app.model.Content

internal class DetailActivitySimilarContentHandler(
    private val receiver: DetailActivity
) : Function1<Content, Unit> {
    override fun invoke(content: Content) {
        receiver.openSimilarContent(content)
    }
}
