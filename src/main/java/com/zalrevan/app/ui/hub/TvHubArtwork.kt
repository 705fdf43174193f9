/*
 * Art for the hub cards on a TV: one 1920 x 1080 scene image per hub (tv_scene_<hub>) laid out as a
 * grid of 4 columns by 4 rows of 480 x 270 px tiles, one tile per section in the order HubCatalog
 * lists the hub's actions. The tile for action i is at column i % 4 and row i / 4, so the movies
 * hub's "comedy" (its sixth action, index 5) is Region(tv_scene_movies, 480, 270, 960, 540). Hubs
 * without a scene (dramas, documentaries, religious), sections the hub does not list and indexes
 * past the 16th tile give null, and the caller falls back to MenuArtwork.
 */
package com.zalrevan.app.ui.hub

import com.zalrevan.app.R

object TvHubArtwork {
    private const val COLUMNS = 4
    private const val ROWS = 4
    private const val TILE_WIDTH = 480
    private const val TILE_HEIGHT = 270

    private val scenes = mapOf(
        "movies" to R.drawable.tv_scene_movies,
        "series" to R.drawable.tv_scene_series,
        "live" to R.drawable.tv_scene_live,
        "sports" to R.drawable.tv_scene_sports,
        "animes" to R.drawable.tv_scene_animes,
        "doramas" to R.drawable.tv_scene_doramas,
        "kids" to R.drawable.tv_scene_kids,
    )

    fun scene(hubKey: String, sectionKey: String): MenuArtwork.Region? {
        val resource = scenes[hubKey] ?: return null
        val index = HubCatalog.spec(hubKey)?.actions?.indexOfFirst { it.sectionKey == sectionKey } ?: return null
        if (index !in 0 until COLUMNS * ROWS) return null
        val left = index % COLUMNS * TILE_WIDTH
        val top = index / COLUMNS * TILE_HEIGHT
        return MenuArtwork.Region(resource, left, top, left + TILE_WIDTH, top + TILE_HEIGHT)
    }
}
