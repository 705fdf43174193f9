/*
 * Grants one check per foreground visit; enteredBackground re-arms consume.
 */
package com.zalrevan.app.update

class OpeningUpdateGate {
    private var pending = true

    fun consume(): Boolean {
        if (!pending) return false
        pending = false
        return true
    }

    fun enteredBackground() { pending = true }
}
