/*
 * Wraps another DlnaRemote so that commands run one at a time and each load streams through a
 * freshly prepared media route rather than the raw URL. The wrapper owns at most one route, tied
 * to the device it was loaded on. A later load, a stop of that device, a load failure the TV
 * surely is not playing, or close releases it. The route, the selected device and the closed flag
 * are guarded by the resources monitor, and routes are closed outside it.
 */
package com.zalrevan.app.cast.dlna

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PreparedDlnaRemote(
    private val remote: DlnaRemote,
    private val prepare: suspend (
        device: DlnaDevice,
        mediaUrl: String,
        mimeType: String,
        forLiveStream: Boolean,
    ) -> PreparedMediaRoute,
) : DlnaRemote, Closeable {
    private val resources = Any()
    /**
     * Serializes commands so that play, seek or status calls cannot interleave with load's stop,
     * prepare and load steps.
     */
    private val commands = Mutex()
    private var closed = false

    private var route: PreparedMediaRoute? = null
    private var selected: DlnaDevice? = null

    override suspend fun load(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
    ): DlnaLoadResult {
        commands.withLock {
            checkOpen()
            val previous = synchronized(resources) { selected }
            if (previous != null) {
                try {
                    remote.stop(previous)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    // The old route is kept, since the TV may still be playing it.
                    throw DlnaException(
                        "A TV não confirmou a parada do vídeo anterior. Reconecte os controles antes de trocar de conteúdo.",
                        (error as? DlnaException)?.upnpErrorCode,
                        remoteMayBePlaying = true,
                        previousMediaRetained = true,
                    )
                }
                // Only reached after the TV confirmed the stop, so closing the old route cannot
                // cut off live playback.
                releaseRoute()
            }
            val prepared = prepare(device, url, mimeType, isLive)
            synchronized(resources) {
                // Close does not wait for the commands mutex and may run while prepare suspends.
                // This check closes the fresh route instead of leaving it owned by a closed
                // wrapper.
                if (closed) {
                    prepared.close()
                    throw DlnaException("A transmissão foi encerrada.")
                }
                route = prepared
                selected = device
            }
            return try {
                remote.load(
                    device,
                    prepared.url,
                    title,
                    prepared.mimeType,
                    isLive,
                    startPositionMs,
                    autoplay,
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Keep the route alive while the TV may still be playing it.
                if (error is DlnaException && !error.remoteMayBePlaying) releaseRoute()
                // Errors not raised as DlnaException are treated as possibly playing, so the route
                // above stays open.
                throw if (error is DlnaException) {
                    error
                } else {
                    DlnaException(
                        "Não foi possível confirmar o carregamento na TV. Reconecte os controles para verificar a reprodução.",
                        remoteMayBePlaying = true,
                    )
                }
            }
        }
    }

    override suspend fun play(device: DlnaDevice) = commands.withLock {
        remote.play(device)
    }

    override suspend fun pause(device: DlnaDevice) = commands.withLock {
        remote.pause(device)
    }

    override suspend fun seek(device: DlnaDevice, positionMs: Long) = commands.withLock {
        remote.seek(device, positionMs)
    }

    override suspend fun getStatus(device: DlnaDevice) = commands.withLock {
        remote.getStatus(device)
    }

    override suspend fun stop(device: DlnaDevice) = commands.withLock {
        remote.stop(device)
        val currentDevice = synchronized(resources) { selected }
        // Devices are compared by id. Stopping some other device, or a stop that throws, leaves
        // the current route in place.
        if (currentDevice?.id == device.id) releaseRoute()
    }

    private fun checkOpen() {
        synchronized(resources) {
            if (closed) throw DlnaException("A transmissão foi encerrada.")
        }
    }

    private fun releaseRoute() {
        val previous: PreparedMediaRoute?
        synchronized(resources) {
            previous = route
            route = null
            selected = null
        }
        // Closed outside the monitor, so a slow close does not block other threads' lock holders.
        previous?.close()
    }

    override fun close() {
        // Setting closed before releasing makes any load still inside prepare discard its route
        // afterwards.
        synchronized(resources) { closed = true }
        releaseRoute()
    }
}
