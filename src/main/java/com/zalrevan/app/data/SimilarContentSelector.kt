/*
 * Strips the score from a sorted pair, leaving only the content.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

internal object SimilarContentSelector : (Pair<Content, Int>) -> Content {
    override fun invoke(scored: Pair<Content, Int>): Content = scored.first
}
