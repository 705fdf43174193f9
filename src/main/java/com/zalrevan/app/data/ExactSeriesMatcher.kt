/*
 * Converts a series with toContent only when its id equals the given content's id. Every other
 * series maps to null.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

private class ExactSeriesMatcher(
    private val content: Content,
    private val repository: ContentRepository
) : (com.zalrevan.app.model.XtreamSeries) -> com.zalrevan.app.model.Content? {
    override operator fun invoke(series: com.zalrevan.app.model.XtreamSeries): com.zalrevan.app.model.Content? {
        return series.takeIf { it.id == content.id }
            ?.let { with(repository) { it.toContent() } }
    }
}
