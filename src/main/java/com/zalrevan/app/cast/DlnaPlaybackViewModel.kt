/*
 * Exposes DlnaPlaybackController to the UI, forwarding each action with its callbacks and sharing
 * the controller's state flow. The controller runs on viewModelScope with the given remote. On
 * clear, pending work is cancelled. With a connected device, playback is stopped on a separate IO
 * scope with a six-second limit before the remote is closed; without one, the remote is closed at
 * once.
 */
package com.zalrevan.app.cast

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalrevan.app.cast.dlna.DlnaClient
import com.zalrevan.app.cast.dlna.DlnaDevice
import com.zalrevan.app.cast.dlna.DlnaRemote
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class DlnaPlaybackViewModel(
    application: Application,
    private val remote: DlnaRemote,
) : AndroidViewModel(application) {
    constructor(application: Application) : this(application, DlnaClient(application))

    /**
     * This is the remote itself when it is a DlnaClient; otherwise it is a new DlnaClient that the
     * controller never uses.
     */
    val client: DlnaClient = remote as? DlnaClient ?: DlnaClient(application)

    private val controller = DlnaPlaybackController(viewModelScope, remote)
    val state: StateFlow<TvPlaybackState>
        get() = controller.state

    fun connect(device: DlnaDevice, media: TvMedia, result: (Boolean, String) -> Unit) {
        controller.connect(device, media, result)
    }

    fun toggle(onError: (String) -> Unit) = controller.toggle(onError)

    fun pause(onError: (String) -> Unit) = controller.pause(onError)

    fun seek(positionMs: Long, onError: (String) -> Unit) = controller.seek(positionMs, onError)

    fun disconnect(onDisconnected: (TvPlaybackState) -> Unit, onError: (String) -> Unit) =
        controller.disconnect(onDisconnected, onError)

    fun refresh(onError: (String) -> Unit) = controller.refresh(onError)

    fun consumeOutcome() = controller.consumeOutcome()

    override fun onCleared() {
        val device = state.value.device
        controller.cancelPending()
        if (device != null) {
            // Stop the TV in the background, then release the remote either way.
            val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            cleanupScope.launch {
                try {
                    withTimeoutOrNull(6_000) {
                        // runCatching swallows stop failures, and a timeout yields null, so
                        // neither one escapes the launch.
                        runCatching { remote.stop(device) }
                    }
                } finally {
                    (remote as? Closeable)?.close()
                    cleanupScope.cancel()
                }
            }
        } else {
            (remote as? Closeable)?.close()
        }
        super.onCleared()
    }
}
