/*
 * Groups a category id and name with a type string; it holds no logic.
 */
package com.zalrevan.app.data

data class VirtualCategoryTarget(
    val type: String,
    val categoryId: Int,
    val categoryName: String,
)
