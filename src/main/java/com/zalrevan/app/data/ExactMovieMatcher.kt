/*
 * Converts a stream with toMovie only when its id equals the given content's id. Every other
 * stream maps to null.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

private class ExactMovieMatcher(
    private val content: Content,
    private val repository: ContentRepository
) : (com.zalrevan.app.model.XtreamStream) -> com.zalrevan.app.model.Content? {
    override operator fun invoke(stream: com.zalrevan.app.model.XtreamStream): com.zalrevan.app.model.Content? {
        return stream.takeIf { it.id == content.id }
            ?.let { with(repository) { it.toMovie() } }
    }
}
