/*
 * Suspends while ScreenApiGateway.detail loads the content's details, returning its result.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Content

internal suspend fun loadMovieGroup(content: Content): Content? {
    return ScreenApiGateway.detail(content)
}
