/*
 * The genres the home screen groups real catalogue categories into, by the same keys the hubs use
 * for their sections ("action-adventure", "comedy", ...), each with the title its rail shows.
 * byKey("horror") gives the genre titled "Terror"; an unknown key gives null.
 */
package com.zalrevan.app.ui.home

object HomeGenreRegistry {
    data class Genre(val key: String, val title: String)

    private val genres = listOf(
        Genre("action-adventure", "Ação & Aventura"),
        Genre("comedy", "Comédia"),
        Genre("suspense-thriller-crime", "Suspense, Thriller & Crime"),
        Genre("horror", "Terror"),
        Genre("fiction-fantasy", "Ficção & Fantasia"),
        Genre("animation-family", "Animação & Família"),
        Genre("romance", "Romance"),
        Genre("documentaries", "Documentários"),
        Genre("religious", "Religiosos"),
    ).associateBy { it.key }

    fun byKey(key: String): Genre? = genres[key]
}
