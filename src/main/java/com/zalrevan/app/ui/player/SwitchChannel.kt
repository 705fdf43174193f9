/*
 * Suspending alias for switchLiveChannel that returns its boolean result.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.model.Content

internal suspend fun PlayerActivity.switchChannel(content: Content): Boolean = switchLiveChannel(content)
