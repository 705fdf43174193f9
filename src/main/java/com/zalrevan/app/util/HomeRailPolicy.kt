/*
 * Picks the categories shown on one home-screen rail by filtering a list by media type, activity,
 * visibility and name rules, then dropping duplicate ids and capping the count.
 */
package com.zalrevan.app.util

import com.zalrevan.app.model.Category
import java.util.Locale

object HomeRailPolicy {
    /**
     * Only "vod" or "series" can match a type; the result keeps the input order.
     */
    fun select(
        categories: List<Category>,
        type: String,
        limit: Int = 4,
    ): List<Category> {
        return categories.asSequence()
            .filter { category ->
                // Map the category's raw type label onto "vod" or "series"
                val sourceType = when (category.type?.trim()?.lowercase(Locale.ROOT)) {
                    "movies", "vod", "movie" -> "vod"
                    "series", "serie" -> "series"
                    else -> null
                }
                // Duplicate ids are removed before the limit is applied, so the first of each id
                // is kept and the rail can still fill all its slots.
                category.id > 0 &&
                    category.isActive &&
                    sourceType == type &&
                    !CategoryMenuPolicy.isAdultLabel(category.name) &&
                    CategoryMenuPolicy.shouldShowOnHome(category) &&
                    !ContentVisibilityPolicy.is24HourCategoryLabel(category.name) &&
                    !ContentVisibilityPolicy.isYoutube24hLabel(category.name) &&
                    CategoryMenuPolicy.normalizeDisplayName(category.name) !in setOf("anime", "animes", "dorama", "doramas")
            }
            .distinctBy { it.id }
            .take(limit)
            .toList()
    }
}
