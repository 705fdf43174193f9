/*
 * Immutable data for one drawer hub card, matched across list updates by key.
 */
package com.zalrevan.app.adapter

data class DrawerHubItem(
    val key: String,
    val title: String,
    val cardRes: Int
)
