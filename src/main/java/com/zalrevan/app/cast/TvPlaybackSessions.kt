/*
 * Keeps one app-wide ViewModelStore so a DlnaPlaybackViewModel outlives any single screen, and
 * stores a copy of a controls Intent.
 */
package com.zalrevan.app.cast

import android.app.Application
import android.content.Intent

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

object TvPlaybackSessions : ViewModelStoreOwner {
    private val store = ViewModelStore()
    private var controls: Intent? = null

    override val viewModelStore: ViewModelStore get() = store

    fun rememberControls(intent: Intent) {
        // Copied here and again on read, so later edits by callers never change the stored Intent.
        controls = Intent(intent)
    }

    fun controlsIntent(): Intent? = controls?.let(::Intent)

    /**
     * Later calls return the cached instance; the factory builds it only the first time.
     */
    fun get(application: Application): DlnaPlaybackViewModel {
        return ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application),
        )[DlnaPlaybackViewModel::class.java]
    }
}
