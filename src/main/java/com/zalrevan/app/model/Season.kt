/*
 * Groups a season number with its ordered list of episodes.
 */
package com.zalrevan.app.model

data class Season(
    val number: Int,
    val episodes: List<Episode>
)
