/*
 * Returns the categories read from the view model's home cache store.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category

internal class CachedCategoriesLoader(private val model: HomeViewModel) {
    operator fun invoke(): List<Category> = model.homeCacheStore.readCategories()
}
