/*
 * Pairs series details with episode lists grouped under string keys.
 */
package com.zalrevan.app.model

data class XtreamSeriesInfo(
    val info: XtreamSeriesDetails? = null,
    val episodes: Map<String, List<XtreamEpisode>> = emptyMap()
)
