/*
 * Maps a position and an arrow direction to a target in a single row or a row-major grid. It
 * returns null when the move leaves the content.
 */
package com.zalrevan.app.util

import kotlin.ranges.coerceAtMost

object TvCardNavigation {
    enum class Direction { LEFT, RIGHT, UP, DOWN }

    fun target(position: Int, count: Int, columns: Int, direction: Direction): Int? {
        if (position !in 0 until count) return null
        if (columns <= 0) {
            return when (direction) {
                Direction.LEFT -> position.takeIf { it > 0 }?.minus(1)
                Direction.RIGHT -> (position + 1).coerceAtMost(count - 1)
                else -> null
            }
        }
        return when (direction) {
            Direction.LEFT -> position.takeIf { it % columns > 0 }?.minus(1)
            Direction.RIGHT -> position.takeIf { it % columns != columns - 1 && it != count - 1 }
                ?.plus(1) ?: position
            Direction.UP -> position.takeIf { it >= columns }?.minus(columns)
            // Moves down one row, clamped to the last item, only when a later row exists. With 7
            // items in 3 columns, 4 goes to 6 and 6 stays put.
            Direction.DOWN -> (position + columns).coerceAtMost(count - 1).takeIf { position / columns < (count - 1) / columns }
                ?: position
        }
    }
}
