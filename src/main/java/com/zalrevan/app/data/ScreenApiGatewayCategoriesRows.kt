/*
 * Returns the category list for a content type straight from the service.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category

internal suspend fun categoriesRows(api: ScreenApiService, type: String): List<Category> =
    api.categories(type)
