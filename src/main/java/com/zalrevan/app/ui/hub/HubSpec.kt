/*
 * Describes one hub: its key, texts, hero drawable, top-right button and its action cards.
 */
package com.zalrevan.app.ui.hub

data class HubSpec(
    val key: String,
    val title: String,
    val subtitle: String,
    val heroDrawable: Int,
    val topRightAction: HubTopRightAction = HubTopRightAction.SEARCH,
    val actions: List<HubAction>
)
