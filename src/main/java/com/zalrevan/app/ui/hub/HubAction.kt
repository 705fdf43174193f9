/*
 * Holds the data for one hub card: its texts, section key, drawables and accent colour.
 */
package com.zalrevan.app.ui.hub

import androidx.annotation.DrawableRes

data class HubAction(
    val title: String,
    val subtitle: String,
    val sectionKey: String,
    @DrawableRes val iconRes: Int,
    @DrawableRes val artRes: Int,
    val accentHex: String,
)
