/*
 * Runs one TV session for the player over a DlnaRemote and publishes it as a TvPlaybackState flow.
 * connect loads the media (at its saved position, with its autoplay flag) and marks the session
 * active; toggle, pause and seek run one command at a time (commandBusy) and are ignored while
 * another command or the connection runs; refresh reads the TV's status into the state and marks
 * the TV not responding when that fails; disconnect reads the last position (waiting at most 3 s),
 * stops the TV and hands the media back to the phone as returnToPhone at that position. Messages
 * for the user go to the callbacks; outcomes that must survive a recreated screen (returnToPhone,
 * the load's warning as notice) stay in the state until consumeOutcome.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.cast.dlna.DlnaDevice
import com.zalrevan.app.cast.dlna.DlnaException
import com.zalrevan.app.cast.dlna.DlnaRemote
import com.zalrevan.app.cast.dlna.DlnaStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class DlnaPlaybackController(
    private val scope: CoroutineScope,
    internal val remote: DlnaRemote,
) {
    internal val mutableState = MutableStateFlow(TvPlaybackState())
    val state: StateFlow<TvPlaybackState> = mutableState.asStateFlow()

    /** The connect, command or disconnect in flight; connect and disconnect cancel it. */
    private var pending: Job? = null
    private var refreshing: Job? = null

    /**
     * On failure the state depends on what the TVs may still show: the previous session again when
     * its TV kept the previous media (its stop was not confirmed), the new device without an active
     * session when that TV may be playing the new media (so disconnect can still stop it),
     * otherwise nothing.
     */
    fun connect(device: DlnaDevice, media: TvMedia, result: (Boolean, String) -> Unit) {
        val previous = mutableState.value
        cancelPending()
        mutableState.value = TvPlaybackState(
            device = device,
            media = media,
            connecting = true,
            positionMs = media.positionMs,
            durationMs = media.durationMs,
        )
        pending = scope.launch {
            try {
                val loaded = remote.load(
                    device, media.url, media.title, media.mimeType, media.isLive, media.positionMs, media.autoplay,
                )
                mutableState.value = mutableState.value.copy(
                    connecting = false,
                    active = true,
                    playing = loaded.transportState == "PLAYING",
                    positionMs = loaded.positionMs ?: media.positionMs,
                    durationMs = loaded.durationMs?.takeIf { it > 0 } ?: media.durationMs,
                    // Unknown support is offered; a 401/710 refusal turns it off (seekPlayback).
                    seekSupported = !media.isLive && loaded.seekSupported != false,
                    hasFreshPosition = loaded.positionMs != null,
                    notice = loaded.warning,
                )
                result(true, "Transmitindo para ${device.name}.")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val failure = error as? DlnaException
                mutableState.value = when {
                    failure?.previousMediaRetained == true -> previous.copy(connecting = false, commandBusy = false)
                    failure?.remoteMayBePlaying == true -> mutableState.value.copy(connecting = false)
                    else -> TvPlaybackState()
                }
                result(false, failure?.message ?: "Não foi possível transmitir para a TV.")
            }
        }
    }

    fun toggle(onError: (String) -> Unit) = command(onError) { current, device ->
        if (current.playing) remote.pause(device) else remote.play(device)
        mutableState.update { it.copy(playing = !current.playing) }
    }

    fun pause(onError: (String) -> Unit) = command(onError) { _, device ->
        remote.pause(device)
        mutableState.update { it.copy(playing = false) }
    }

    fun seek(positionMs: Long, onError: (String) -> Unit) = command(onError) { current, _ ->
        seekPlayback(current, positionMs)
    }

    /**
     * Skipped while connecting, during a command or an earlier refresh. TRANSITIONING and UNKNOWN
     * keep the playing flag; a missing position or duration keeps the known one.
     */
    fun refresh(onError: (String) -> Unit) {
        val current = mutableState.value
        val device = current.device ?: return
        if (!current.active || current.connecting || current.commandBusy || refreshing?.isActive == true) return
        refreshing = scope.launch {
            try {
                val status = remote.getStatus(device)
                mutableState.update { latest ->
                    // A command or another session that started meanwhile owns the state.
                    if (latest.device?.id != device.id || !latest.active || latest.commandBusy) return@update latest
                    latest.copy(
                        playing = when (status.transportState) {
                            "PLAYING" -> true
                            "PAUSED_PLAYBACK", "STOPPED", "NO_MEDIA_PRESENT" -> false
                            else -> latest.playing
                        },
                        positionMs = status.positionMs ?: latest.positionMs,
                        durationMs = status.durationMs?.takeIf { it > 0 } ?: latest.durationMs,
                        seekSupported = latest.media?.isLive != true && (status.seekSupported ?: latest.seekSupported),
                        hasFreshPosition = latest.hasFreshPosition || status.positionMs != null,
                        responding = true,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { if (it.device?.id == device.id) it.copy(responding = false) else it }
                onError(error.message ?: "A TV não respondeu.")
            }
        }
    }

    /**
     * Without a device, reports the state as it is. A failed stop keeps the device, so the TV can
     * still be stopped later.
     */
    fun disconnect(onDisconnected: (TvPlaybackState) -> Unit, onError: (String) -> Unit) {
        val current = mutableState.value
        val device = current.device ?: return onDisconnected(current)
        cancelPending()
        mutableState.value = current.copy(connecting = false, commandBusy = true)
        pending = scope.launch {
            try {
                val status = disconnectStatus(device)
                remote.stop(device)
                val live = current.media?.isLive == true
                val last = current.copy(
                    active = false,
                    connecting = false,
                    playing = if (status.transportState == "UNKNOWN") current.playing else status.transportState == "PLAYING",
                    positionMs = if (live) 0L else status.positionMs ?: current.positionMs,
                    durationMs = status.durationMs?.takeIf { it > 0 } ?: current.durationMs,
                    hasFreshPosition = current.hasFreshPosition || status.positionMs != null,
                )
                mutableState.value = TvPlaybackState(
                    returnToPhone = current.media?.copy(
                        positionMs = last.positionMs,
                        durationMs = last.durationMs,
                        autoplay = last.playing,
                    ),
                )
                onDisconnected(last)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(commandBusy = false) }
                onError(error.message ?: "Não foi possível encerrar a transmissão na TV.")
            }
        }
    }

    fun consumeOutcome() {
        mutableState.update { it.copy(returnToPhone = null, notice = null) }
    }

    fun cancelPending() {
        pending?.cancel()
        refreshing?.cancel()
    }

    /** The TV's status, or an UNKNOWN one without position when it fails or takes over 3 s. */
    suspend fun optionalStatus(device: DlnaDevice): DlnaStatus {
        val status = try {
            withTimeoutOrNull(3_000) { remote.getStatus(device) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        return status ?: DlnaStatus(transportState = "UNKNOWN", positionMs = null, durationMs = null)
    }

    /**
     * Runs [block] on the active session's device with commandBusy set, unless a connection or
     * another command is running.
     */
    private fun command(onError: (String) -> Unit, block: suspend (TvPlaybackState, DlnaDevice) -> Unit) {
        val current = mutableState.value
        val device = current.device ?: return
        if (!current.active || current.connecting || current.commandBusy) return
        mutableState.value = current.copy(commandBusy = true)
        pending = scope.launch {
            try {
                block(current, device)
                mutableState.update { it.copy(commandBusy = false, responding = true) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                mutableState.update { it.copy(commandBusy = false) }
                onError(error.message ?: "A TV não respondeu ao comando.")
            }
        }
    }
}
