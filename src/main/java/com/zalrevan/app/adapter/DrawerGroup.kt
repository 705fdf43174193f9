/*
 * Header data for one drawer group, its categories and expansion state.
 */
package com.zalrevan.app.adapter

import com.zalrevan.app.model.Category

data class DrawerGroup(
    val title: String,
    val type: String,
    val categories: List<Category>,
    var isExpanded: Boolean = false,
)
