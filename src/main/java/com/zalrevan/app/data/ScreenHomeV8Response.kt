/*
 * Holds the home screen payload: featured content plus a list of sections, with version defaulting
 * to 8.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class ScreenHomeV8Response(
    val version: Int = 8,
    val architecture: String? = null,
    val featured: List<Content> = emptyList(),
    val sections: List<ScreenHomeV8Section> = emptyList()
)
