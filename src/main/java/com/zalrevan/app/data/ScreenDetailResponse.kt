/*
 * Wraps one content item for a detail screen; item stays null when the reply omits it.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class ScreenDetailResponse(
    val item: Content? = null,
)
