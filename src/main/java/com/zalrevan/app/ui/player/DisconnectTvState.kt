/*
 * A singleton TvPlaybackState callback that returns Unit without reading its argument.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.cast.TvPlaybackState

internal object DisconnectTvState : Function1<TvPlaybackState, Unit> {
    override fun invoke(state: TvPlaybackState) {
        // Playback state updates are ignored here.
    }
}
