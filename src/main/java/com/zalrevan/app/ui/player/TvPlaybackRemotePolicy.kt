/*
 * Maps a remote key to a player action based on whether the controls are shown and whether the
 * timeline has focus, then throttles held keys. The last accepted input and its event time persist
 * between calls, so throttling spans calls to the same instance.
 */
package com.zalrevan.app.ui.player

class TvPlaybackRemotePolicy {
    enum class Input { SELECT, LEFT, RIGHT, UP, DOWN, BACK, PLAY_PAUSE, PLAY, PAUSE, STOP, NEXT, PREVIOUS, FAST_FORWARD, REWIND, MENU, OTHER }
    enum class Action { NONE, SELECT_FOCUSED, TOGGLE_AND_SHOW, SEEK_BACK, SEEK_FORWARD, SHOW_CONTROLS, HIDE_CONTROLS, EXIT, PLAY, PAUSE, NEXT, PREVIOUS, NAVIGATE, PASS }

    private var lastInput: Input? = null
    private var lastActionAtMs = 0L

    fun action(input: Input, controlsVisible: Boolean, timelineFocused: Boolean, repeatCount: Int, eventTimeMs: Long): Action {
        val action = when (input) {
            Input.SELECT -> if (controlsVisible) Action.SELECT_FOCUSED else Action.TOGGLE_AND_SHOW
            // With controls shown, left and right move focus unless the timeline has focus, in
            // which case they seek.
            Input.LEFT -> if (controlsVisible && !timelineFocused) Action.NAVIGATE else Action.SEEK_BACK
            Input.RIGHT -> if (controlsVisible && !timelineFocused) Action.NAVIGATE else Action.SEEK_FORWARD
            Input.UP, Input.DOWN -> if (controlsVisible) Action.NAVIGATE else Action.SHOW_CONTROLS
            Input.BACK -> if (controlsVisible) Action.HIDE_CONTROLS else Action.EXIT
            Input.PLAY_PAUSE -> Action.TOGGLE_AND_SHOW
            Input.PLAY -> Action.PLAY
            Input.PAUSE, Input.STOP -> Action.PAUSE
            Input.NEXT -> Action.NEXT
            Input.PREVIOUS -> Action.PREVIOUS
            Input.FAST_FORWARD -> Action.SEEK_FORWARD
            Input.REWIND -> Action.SEEK_BACK
            Input.MENU -> if (controlsVisible) Action.HIDE_CONTROLS else Action.SHOW_CONTROLS
            Input.OTHER -> Action.PASS
        }
        // PASS skips throttling and leaves the stored input and time untouched.
        if (action == Action.PASS) return action
        // Minimum gap between repeated key events; actions without one ignore repeats entirely.
        val interval = when (action) { Action.SEEK_BACK, Action.SEEK_FORWARD -> 250L; Action.NAVIGATE -> 140L; else -> Long.MAX_VALUE }
        if (repeatCount > 0) {
            if (interval == Long.MAX_VALUE) return Action.NONE
            if (lastInput == input && eventTimeMs - lastActionAtMs < interval) return Action.NONE
        }
        // Dropped repeats never update these, so the gap is counted from the last accepted action.
        lastInput = input; lastActionAtMs = eventTimeMs
        return action
    }
}
