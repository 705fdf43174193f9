/*
 * Maps an episode to its stored progress for one fixed content by calling the store's get.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.EpisodeProgressStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.Episode

internal class EpisodeProgressLookup(
    private val history: EpisodeProgressStore,
    private val content: Content
) : (Episode) -> com.zalrevan.app.data.EpisodeProgress {
    override fun invoke(it: Episode): com.zalrevan.app.data.EpisodeProgress =
        history.get(content, it)
}
