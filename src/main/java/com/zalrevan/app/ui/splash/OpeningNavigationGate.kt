/*
 * Hands out a single post-opening destination. takeDestination returns HOME or LOGIN only once the
 * opening has finished, the session is resolved and the screen is in the foreground. After that,
 * or after cancel, it always returns null.
 */
package com.zalrevan.app.ui.splash

class OpeningNavigationGate(openingAlreadyFinished: Boolean = false) {
    enum class Destination { HOME, LOGIN }

    var openingFinished = openingAlreadyFinished
        private set

    var sessionResolved = false
        private set
    private var hasSession = false
    private var foreground = false
    private var terminal = false

    fun finishOpening() {
        openingFinished = true
    }

    fun resolveSession(authenticated: Boolean) {
        // Only the first resolution counts, so a late second answer cannot change an outcome.
        if (terminal || sessionResolved) return
        hasSession = authenticated
        sessionResolved = true
    }

    fun setForeground(value: Boolean) {
        foreground = value
    }

    fun cancel() {
        terminal = true
    }

    fun takeDestination(): Destination? {
        if (terminal || !foreground || !openingFinished || !sessionResolved) return null
        terminal = true
        return if (hasSession) Destination.HOME else Destination.LOGIN
    }
}
