/*
 * Drives a DLNA AVTransport renderer through DlnaTransport: it loads a URL, can resume at a saved
 * position, and handles play, pause, stop, seek and status. Every public entry point takes the
 * single commands mutex, so only one command sequence runs at a time across all TVs, and each
 * sequence is bounded by a DlnaTiming timeout. Requests go out through action, which always adds
 * InstanceID 0. Success is judged by polling GetTransportInfo, GetMediaInfo and GetPositionInfo,
 * not by SOAP acceptance. Per-device maps keyed by device id carry learned seek support, the seek
 * unit that worked, and which devices hold media this session set, so later loads stop that media
 * first.
 */
package com.zalrevan.app.cast.dlna

import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Implements DlnaRemote. The three maps outlive single calls and are shared by every method. In
 * this class they change only in loadInternal, stopInternal and seekInternal.
 */
internal class DlnaSession(
    private val transport: DlnaTransport,
    internal val timing: DlnaTiming = DlnaTiming(),
) : DlnaRemote {
    /** Serialises the commands sent to the TVs. */
    private val commands = Mutex()
    /**
     * True after a seek was confirmed. False after a live load or a 710/401 seek fault. An absent
     * key means unknown, and statusInternal then asks the TV for its advertised actions instead.
     */
    private val seekCapability = ConcurrentHashMap<String, Boolean>()
    /**
     * Holds the unit, REL_TIME or ABS_TIME, of the last confirmed seek on each device.
     * seekInternal tries it first next time.
     */
    private val seekMode = ConcurrentHashMap<String, String>()
    /**
     * A device id is added just before SetAVTransportURI is sent. stopInternal removes it only
     * once the TV reports STOPPED or NO_MEDIA_PRESENT.
     */
    private val ownedDevices = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    override suspend fun load(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
    ): DlnaLoadResult = commands.withLock {
        // Set just before SetAVTransportURI goes out, so the catch blocks treat the TV's media as
        // possibly replaced even when that request failed.
        var uriApplied = false
        // Read before loadInternal can stop the device and drop it from ownedDevices. The
        // previousMediaRetained flag depends on it.
        val wasOwnedBeforeLoad = device.id in ownedDevices
        try {
            // Resume, play confirmation and the nested polls all share this one loadTimeoutMs
            // budget. TimeoutCancellationException is a CancellationException, so its catch clause
            // must stay ahead of the general one.
            withTimeout(timing.loadTimeoutMs) {
                loadInternal(
                    device = device,
                    url = url,
                    title = title,
                    mimeType = mimeType,
                    isLive = isLive,
                    startPositionMs = startPositionMs,
                    autoplay = autoplay,
                    onUriApplied = { uriApplied = true },
                )
            }
        } catch (exception: TimeoutCancellationException) {
            // Stop whatever this session may have started before reporting the failure.
            val cleanedUp = if (uriApplied || device.id in ownedDevices) stopAfterFailedLoad(device) else true
            // If the caller was itself cancelled, that cancellation propagates here instead of
            // being reported as a TV timeout.
            currentCoroutineContext().ensureActive()
            // Both flags are false when cleanup succeeded or was not needed. Example: the pre-load
            // stop of an owned device times out, then cleanup also fails. With uriApplied false
            // and wasOwnedBeforeLoad true, remoteMayBePlaying and previousMediaRetained are both true.
            throw DlnaException(
                "A TV demorou demais para carregar ou retomar o vídeo.",
                remoteMayBePlaying = !cleanedUp,
                previousMediaRetained = !cleanedUp && !uriApplied && wasOwnedBeforeLoad,
            )
        } catch (exception: CancellationException) {
            // Cleanup runs under NonCancellable. Its result is ignored, and the original
            // cancellation is rethrown.
            if (uriApplied || device.id in ownedDevices) stopAfterFailedLoad(device)
            throw exception
        } catch (exception: DlnaException) {
            // Uses the same cleanup and flags as the timeout path and keeps the UPnP code.
            // Example: a rejected URL on an unowned device needs no cleanup, so both flags are
            // false.
            val cleanedUp = if (uriApplied || device.id in ownedDevices) stopAfterFailedLoad(device) else true
            throw DlnaException(
                exception.message ?: "A TV não conseguiu iniciar o vídeo.",
                upnpErrorCode = exception.upnpErrorCode,
                remoteMayBePlaying = !cleanedUp,
                previousMediaRetained = !cleanedUp && !uriApplied && wasOwnedBeforeLoad,
            )
        }
    }

    /**
     * Runs only inside load, under the mutex and the load timeout.
     */
    internal suspend fun loadInternal(
        device: DlnaDevice,
        url: String,
        title: String,
        mimeType: String,
        isLive: Boolean,
        startPositionMs: Long,
        autoplay: Boolean,
        onUriApplied: () -> Unit,
    ): DlnaLoadResult {
        // Rejects a URL longer than 8,192 characters, one with a control character below 0x20, or
        // one OkHttp cannot parse as an http or https URL. The check runs before any TV request is
        // made.
        if (url.length > 8_192 || url.any { it.code < 0x20 } ||
            url.toHttpUrlOrNull() == null
        ) {
            throw DlnaException("Este endereço de vídeo não pode ser enviado por DLNA.")
        }
        // Media this session set earlier is stopped first. If that stop throws, the load fails
        // with uriApplied still false.
        if (device.id in ownedDevices) stopInternal(device)
        // Seek knowledge from the previous media is discarded. A live load then marks seeking
        // unsupported up front.
        seekCapability.remove(device.id)
        seekMode.remove(device.id)
        if (isLive) seekCapability[device.id] = false
        val metadata = DlnaProtocol.metadata(url, title, mimeType, isLive)
        // linkedMapOf keeps insertion order, so the arguments are sent in the order shown.
        val metadataArguments = linkedMapOf(
            "InstanceID" to "0",
            "CurrentURI" to url,
            "CurrentURIMetaData" to metadata,
        )
        // Marked before sending, because a request that later fails or times out may still have
        // reached the TV.
        onUriApplied()
        ownedDevices += device.id
        try {
            transport.action(device, "SetAVTransportURI", metadataArguments)
        } catch (exception: DlnaException) {
            // Some older renderers reject metadata although the media URI is valid.
            if (exception.upnpErrorCode !in setOf(402, 501, 714)) throw exception
            // Reached only for faults 402, 501 and 714. Adding the pair replaces the metadata
            // value with an empty string and keeps the key order.
            transport.action(device, "SetAVTransportURI", metadataArguments + ("CurrentURIMetaData" to ""))
        }

        // SOAP acceptance is not media loading: wait until the TV reports the new source.
        var transportState = awaitLoadedTransport(device, url)
        var loadedTransportIsPlaying = transportState == "PLAYING"

        // Resume work happens before any "Play" command so the TV does not visibly start at zero.
        var resumePosition: Position? = null
        var resumeWarning: String? = null
        var leftPaused = false
        // Resume runs only for non-live media with a positive start position.
        if (!isLive && startPositionMs > 0L) {
            // Records whether Play was sent only to make seeking possible, so a non-autoplay load
            // can pause again afterwards.
            var startedForSeek = false
            // Starts playback so that a stopped TV exposes a seekable timeline.
            val prepareSeek: suspend () -> Unit = {
                startedForSeek = true
                sendStateCommand(device, "Play", "PLAYING", arrayOf("Speed" to "1"))
                awaitLoadedTransport(device, url)
            }
            try {
                // Null means the action list was unavailable, unusable or late. In that case the
                // seek is tried directly.
                val transportActions = currentTransportActions(device)
                // Plays up front only when the TV lists its actions without SEEK and is not
                // already playing.
                if (!loadedTransportIsPlaying && transportActions != null && "SEEK" !in transportActions) {
                    prepareSeek()
                }
                // Seeks when the actions are unknown or list SEEK, or when SEEK appears within
                // readinessTimeoutMs. Otherwise the resume stays unconfirmed, at the TV's reported
                // position or 0.
                val position = if (transportActions == null || "SEEK" in transportActions ||
                    awaitSeekAvailable(device)
                ) {
                    // allowUnconfirmedResume turns seek failures into an unconfirmed Position
                    // instead of an exception. prepareSeek is offered for a 701/702 fault on a
                    // stopped source.
                    seekInternal(
                        device = device,
                        positionMs = startPositionMs,
                        prepareWhenStopped = prepareSeek,
                        allowUnconfirmedResume = true,
                    )
                } else {
                    unconfirmedResume(device)
                }
                resumePosition = position
                // One warning covers a TV that reported no position at all. The other covers a TV
                // whose position never reached the target.
                resumeWarning = if (position.resumeConfirmed.not()) {
                    if (position.positionMs == null) {
                        "A TV aceitou a posição solicitada, mas não informou a posição atual. Confira a retomada na TV."
                    } else {
                        "A TV não conseguiu retomar a posição salva. O vídeo continuará na posição disponível na TV."
                    }
                } else {
                    null
                }

                // Only a TV found playing, or one this code started for the seek, is paused. A
                // stopped TV is left as it is.
                if (!autoplay) {
                    // Playback started for the seek (or by the TV itself) is paused again.
                    if (startedForSeek || optional { transportState(device) } == "PLAYING") {
                        sendStateCommand(device, "Pause", "PAUSED_PLAYBACK", emptyArray())
                        // Null means PAUSED_PLAYBACK was not seen within readinessTimeoutMs.
                        if (awaitState(device, setOf("PAUSED_PLAYBACK")) == null) {
                            throw DlnaException("A TV não confirmou a pausa após retomar a posição.")
                        }
                        leftPaused = true
                    }
                }
            } catch (exception: DlnaException) {
                // Any resume failure is replaced by one message that keeps only the UPnP code.
                // Because uriApplied is already true, load then stops the TV.
                throw DlnaException(
                    "A TV não confirmou a retomada da posição anterior. Tente novamente ou continue no celular.",
                    upnpErrorCode = exception.upnpErrorCode,
                )
            }
        }

        if (autoplay) {
            if (resumePosition != null) {
                // Re-read the source after seeking.
                transportState = awaitLoadedTransport(device, url)
            }
            loadedTransportIsPlaying = transportState == "PLAYING"
            if (!loadedTransportIsPlaying) {
                sendStateCommand(
                    device = device,
                    name = "Play",
                    target = "PLAYING",
                    args = arrayOf("Speed" to "1"),
                )
                // confirmLoadedPlayback returns false only when no state was observed at all. A
                // known state other than PLAYING throws instead.
                loadedTransportIsPlaying = confirmLoadedPlayback(device)
            }
            if (!loadedTransportIsPlaying) {
                resumeWarning =
                    "A TV aceitou o vídeo, mas ainda não informou se a reprodução começou. Confira a tela da TV."
            }
        }

        // Null only when optionalPollTimeoutMs elapses. A DlnaException from transportState inside
        // statusInternal still propagates.
        var initialStatus = withTimeoutOrNull(timing.optionalPollTimeoutMs) {
            statusInternal(device)
        }
        if (!autoplay && initialStatus != null && initialStatus.transportState == "PLAYING") {
            // The TV started the video on its own although autoplay was not requested.
            sendStateCommand(device, "Pause", "PAUSED_PLAYBACK", emptyArray())
            if (awaitState(device, setOf("PAUSED_PLAYBACK")) == null) {
                throw DlnaException("A TV iniciou o vídeo automaticamente e não confirmou a pausa.")
            }
            // The snapshot is patched instead of read again, so the result reflects the pause that
            // was just confirmed.
            initialStatus = initialStatus.copy(transportState = "PAUSED_PLAYBACK")
            leftPaused = true
        }

        val reportedState = initialStatus?.transportState
        val playing: Boolean
        // When Play was unconfirmed only because no state was seen, this fresh status decides.
        // PLAYING clears the warning; any other known state fails the load.
        if (autoplay && !loadedTransportIsPlaying && reportedState != null && reportedState != "UNKNOWN") {
            if (reportedState != "PLAYING") {
                throw DlnaException("A TV recebeu o vídeo, mas não iniciou a reprodução.")
            }
            resumeWarning = null
            playing = true
        } else {
            playing = loadedTransportIsPlaying
        }

        // A reported state other than UNKNOWN wins. Otherwise the state is derived: autoplay with
        // unconfirmed playback gives TRANSITIONING, and no autoplay without a pause gives STOPPED.
        return DlnaLoadResult(
            transportState = reportedState?.takeIf { it != "UNKNOWN" } ?: when {
                playing -> "PLAYING"
                leftPaused -> "PAUSED_PLAYBACK"
                autoplay -> "TRANSITIONING"
                else -> "STOPPED"
            },
            seekSupported = initialStatus?.seekSupported ?: seekCapability[device.id],
            warning = resumeWarning,
            positionMs = if (resumePosition != null) resumePosition.positionMs else initialStatus?.positionMs,
            durationMs = resumePosition?.durationMs ?: initialStatus?.durationMs,
        )
    }

    /**
     * Bounded cleanup after a failed load that still runs when the load was cancelled, so an
     * unresponsive TV cannot hold the shared command mutex indefinitely. Returns true only if
     * the TV confirmed that it stopped.
     */
    private suspend fun stopAfterFailedLoad(device: DlnaDevice): Boolean =
        withContext(NonCancellable) {
            // Uses a fixed 1,500 ms rather than a DlnaTiming value. Returns false when the stop
            // does not finish within that time.
            withTimeoutOrNull(1_500L) {
                stopInternal(device)
                true
            } == true
        }

    /**
     * commandBudget turns a commandTimeoutMs expiry into a DlnaException with the given message.
     */
    override suspend fun play(device: DlnaDevice): Unit = commands.withLock {
        commandBudget("A TV não confirmou o início da reprodução.") {
            sendStateCommand(device, "Play", "PLAYING", arrayOf("Speed" to "1"))
        }
    }

    override suspend fun pause(device: DlnaDevice): Unit = commands.withLock {
        commandBudget("A TV não confirmou a pausa. Tente novamente após o carregamento.") {
            sendStateCommand(device, "Pause", "PAUSED_PLAYBACK", emptyArray())
        }
    }

    override suspend fun stop(device: DlnaDevice): Unit = commands.withLock {
        commandBudget("A TV não confirmou que parou. Verifique a reprodução na TV.") {
            stopInternal(device)
        }
    }

    internal suspend fun stopInternal(device: DlnaDevice) {
        try {
            // A successful Stop request alone does not release the device; the state must be
            // confirmed below.
            action(device, "Stop")
        } catch (exception: DlnaException) {
            if (exception.upnpErrorCode != 701) throw exception
            // Fault 701 is a valid Stop rejection only from an already stopped or absent source.
            val state = transportState(device)
            // Here the device counts as stopped even though Stop was rejected.
            if (state == "STOPPED" || state == "NO_MEDIA_PRESENT") {
                ownedDevices -= device.id
                return
            }
            throw exception
        }
        // Null means neither stopped state appeared within readinessTimeoutMs. The device then
        // stays in ownedDevices.
        if (awaitState(device, setOf("STOPPED", "NO_MEDIA_PRESENT")) == null) {
            throw DlnaException(
                "A TV recebeu o comando, mas não confirmou que parou.",
                remoteMayBePlaying = true,
            )
        }
        ownedDevices -= device.id
    }

    override suspend fun seek(device: DlnaDevice, positionMs: Long): Unit = commands.withLock {
        commandBudget("A TV não confirmou a nova posição. Tente novamente após o carregamento.") {
            seekInternal(device, positionMs)
        }
        // The seek result is discarded, so this call returns Unit rather than the Position.
        Unit
    }

    override suspend fun getStatus(device: DlnaDevice): DlnaStatus = commands.withLock {
        // Has no overall timeout here. Only the position and action reads inside are bounded.
        statusInternal(device)
    }

    internal suspend fun sendStateCommand(
        device: DlnaDevice,
        name: String,
        target: String,
        args: Array<Pair<String, String>>,
    ) {
        // Up to five attempts, with retryDelayMs between them. Example: five 701 faults without
        // the target state ever showing makes the fifth fault propagate.
        repeat(5) { attempt ->
            try {
                action(device, name, *args)
                return
            } catch (exception: DlnaException) {
                // A transition that is not yet available (701/702) is retried; a snapshot that
                // already shows the target state counts as success.
                if (exception.upnpErrorCode !in setOf(701, 702)) throw exception
                // A failed state read gives null, which does not match target, so the retry
                // continues.
                if (optional { transportState(device) } == target) return
                if (attempt == 4) throw exception
                delay(timing.retryDelayMs)
            }
        }
    }

    /** The vararg form that DlnaSessionPlay, DlnaSessionPause and PrepareSeek call. */
    @JvmName("sendStateCommandVararg")
    internal suspend fun sendStateCommand(device: DlnaDevice, name: String, target: String, vararg args: Pair<String, String>) =
        sendStateCommand(device, name, target, arrayOf(*args))

    /**
     * Polls the transport state until it reaches one of [desired] or [timeoutMs] elapses,
     * remembering the last known state.
     */
    private suspend fun observeState(device: DlnaDevice, desired: Set<String>, timeoutMs: Long): StateObservation {
        var lastKnown: String? = null
        // confirmed is the matched state, or null on timeout. lastKnown keeps its value after a
        // timeout because it is a captured var.
        val confirmed = withTimeoutOrNull(timeoutMs) {
            var state = optional { transportState(device) }
            while (true) {
                // UNKNOWN and failed reads never overwrite a real state seen earlier.
                if (state != null && state != "UNKNOWN") lastKnown = state
                if (state in desired) break
                delay(timing.pollDelayMs)
                state = optional { transportState(device) }
            }
            state
        }
        return StateObservation(confirmed, lastKnown)
    }

    /**
     * Returns the matched state, or null when readinessTimeoutMs passes first.
     */
    internal suspend fun awaitState(device: DlnaDevice, desired: Set<String>): String? =
        observeState(device, desired, timing.readinessTimeoutMs).confirmed

    internal suspend fun awaitLoadedTransport(device: DlnaDevice, url: String): String =
        withTimeoutOrNull(timing.loadReadinessTimeoutMs) {
            var state: String?
            while (true) {
                // Previous media may briefly remain visible after SetAVTransportURI.
                val currentUri = optional { action(device, "GetMediaInfo") }
                    ?.get("CurrentURI")
                    ?.takeIf { it.isNotBlank() && it != "NOT_IMPLEMENTED" }
                state = optional { transportState(device) }
                // Requires the new URL whenever the TV reports one, so stale media in a ready
                // state is not mistaken for the load.
                if ((currentUri == null || currentUri == url) &&
                    state in setOf("STOPPED", "PAUSED_PLAYBACK", "PLAYING")
                ) break
                delay(timing.pollDelayMs)
            }
            state
        } ?: throw DlnaException("A TV não confirmou que a mídia está pronta para reprodução.")

    internal suspend fun confirmLoadedPlayback(device: DlnaDevice): Boolean {
        val playback = observeState(
            device,
            setOf("PLAYING"),
            timing.loadReadinessTimeoutMs,
        )
        if (playback.confirmed == "PLAYING") return true
        // A TV that reports states but never PLAYING is a hard failure. Silence returns false, and
        // load turns that into a warning.
        if (playback.lastKnown != null) throw DlnaException(
            "A TV recebeu o vídeo, mas não iniciou a reprodução. Aguarde o carregamento e tente novamente.",
        )
        return false
    }

    /**
     * Trims and uppercases the names, so "Play, seek ,Stop" becomes {PLAY, SEEK, STOP}. Returns
     * null on failure, timeout or NOT_IMPLEMENTED.
     */
    private suspend fun currentTransportActions(device: DlnaDevice): Set<String>? =
        withTimeoutOrNull(timing.optionalPollTimeoutMs) {
            optional { action(device, "GetCurrentTransportActions") }
                ?.get("Actions")
                ?.takeIf { !it.trim().equals("NOT_IMPLEMENTED", ignoreCase = true) }
                ?.split(',')
                ?.map { it.trim().uppercase(Locale.US) }
                ?.toSet()
        }

    /**
     * Null actions end the wait as if SEEK were available. The result is false only when
     * readinessTimeoutMs passes.
     */
    private suspend fun awaitSeekAvailable(device: DlnaDevice): Boolean =
        withTimeoutOrNull(timing.readinessTimeoutMs) {
            while (true) {
                val actions = currentTransportActions(device)
                if (actions == null || "SEEK" in actions) break
                delay(timing.pollDelayMs)
            }
            true
        } == true

    private suspend fun unconfirmedResume(device: DlnaDevice): Position {
        // Always returns a Position: an unknown position becomes 0, the duration may be null, and
        // resumeConfirmed is false.
        val current = withTimeoutOrNull(timing.optionalPollTimeoutMs) { optional { readPosition(device) } }
        return Position(
            positionMs = current?.positionMs ?: 0L,
            durationMs = current?.durationMs,
            resumeConfirmed = false,
        )
    }

    internal suspend fun readPosition(device: DlnaDevice): Position {
        val values = action(device, "GetPositionInfo")
        // RelTime is used first, and AbsTime only when RelTime is missing or unparseable. A
        // duration of 0 or less becomes null.
        val position = DlnaProtocol.parseTime(values["RelTime"])
            ?: DlnaProtocol.parseTime(values["AbsTime"])
        return Position(
            positionMs = position,
            durationMs = DlnaProtocol.parseTime(values["TrackDuration"])?.takeIf { it > 0L },
        )
    }

    /**
     * resumeConfirmed is false when the TV did not confirm reaching the requested position.
     */
    internal data class Position(
        val positionMs: Long?,
        val durationMs: Long?,
        val resumeConfirmed: Boolean = true,
    )

    /** The desired state if it was observed, and the last known state other than UNKNOWN. */
    private data class StateObservation(val confirmed: String?, val lastKnown: String?)

    /**
     * Seeks to [positionMs], rounded down to whole seconds, and waits until the TV reports the
     * new position. Falls back from REL_TIME to ABS_TIME when the TV rejects the unit.
     */
    internal suspend fun seekInternal(
        device: DlnaDevice,
        positionMs: Long,
        prepareWhenStopped: (suspend () -> Unit)? = null,
        allowUnconfirmedResume: Boolean = false,
    ): Position {
        /**
         * Rounds down to whole seconds and clamps at zero: 95,750 becomes 95,000, and -10 becomes
         * 0.
         */
        val targetMs = positionMs.coerceAtLeast(0L) / 1000L * 1000L
        /**
         * Starts from the unit that last worked on this device, and defaults to REL_TIME.
         */
        var seekUnit = seekMode[device.id] ?: "REL_TIME"
        var latestError: DlnaException? = null
        var prepared = false
        var positionReported = false
        /**
         * Two rounds, each with up to five send attempts followed by position polling.
         */
        repeat(2) { round ->
            var accepted = false
            // Position before this round's Seek, so a backward seek is not confirmed by the old position.
            val beforeMs = withTimeoutOrNull(timing.optionalPollTimeoutMs) { optional { readPosition(device) } }?.positionMs
            for (attempt in 0 until 5) {
                try {
                    action(
                        device,
                        "Seek",
                        "Unit" to seekUnit,
                        "Target" to DlnaProtocol.formatTime(targetMs),
                    )
                    accepted = true
                    break
                } catch (exception: DlnaException) {
                    latestError = exception
                    val code = exception.upnpErrorCode
                    // A controller that only supports absolute values gets the same target again.
                    if (code == 710 && seekUnit == "REL_TIME") {
                        // The switch uses up one of the five attempts, and the seek stays on
                        // ABS_TIME for the rest of the call.
                        seekUnit = "ABS_TIME"
                        continue
                    }
                    // 710 or 401 means the TV cannot seek this source.
                    if (code == 710 || code == 401) {
                        // Marks the device as unable to seek, so statusInternal stops probing it
                        // until the next load clears the map.
                        seekCapability[device.id] = false
                        if (!allowUnconfirmedResume) throw exception
                        return unconfirmedResume(device)
                    }
                    // The transition is not available yet; prepare the source once.
                    if (code in setOf(701, 702) && !prepared && prepareWhenStopped != null) {
                        // prepared makes preparation run at most once across both rounds.
                        prepared = true
                        prepareWhenStopped()
                        continue
                    }
                    // Faults 701, 702 and 711 are retried after retryDelayMs until the fifth
                    // attempt.
                    if (code in setOf(701, 702, 711) && attempt != 4) {
                        delay(timing.retryDelayMs)
                        continue
                    }
                    // On the last attempt, a resume accepts these faults as an unconfirmed
                    // position. Other callers and other codes throw.
                    if (!allowUnconfirmedResume || code !in setOf(701, 702, 711)) throw exception
                    return unconfirmedResume(device)
                }
            }
            // Reached when a continue uses up the last attempt, for example a 710 under REL_TIME
            // on the fifth try.
            if (!accepted) throw latestError ?: DlnaException("A TV não aceitou a nova posição.")

            // Poll the reported position until it reaches the target.
            val confirmed = withTimeoutOrNull(timing.seekConfirmationTimeoutMs) {
                var position: Position?
                while (true) {
                    position = optional { readPosition(device) }
                    val reportedMs = position?.positionMs
                    if (reportedMs != null) {
                        positionReported = true
                        if (reportedMs >= targetMs &&
                            (beforeMs == null || beforeMs <= targetMs || reportedMs < beforeMs)
                        ) break
                    }
                    delay(timing.pollDelayMs)
                }
                position
            }
            // Only a confirmed seek records seek support and remembers the unit for this device.
            if (confirmed != null) {
                seekCapability[device.id] = true
                seekMode[device.id] = seekUnit
                return confirmed
            }
            // If the TV never reported any position, the resume ends unconfirmed with an unknown
            // position instead of running a second round.
            if (allowUnconfirmedResume && !positionReported) return Position(null, null, false)
            // Pauses between the two rounds only. After the second, the loop ends.
            if (round == 0) delay(timing.retryDelayMs)
        }
        /**
         * Callers other than a resume get an exception when neither round confirmed the position.
         */
        if (!allowUnconfirmedResume) {
            throw DlnaException("A TV recebeu o comando, mas não mudou para a posição solicitada.")
        }
        return unconfirmedResume(device)
    }

    internal suspend fun statusInternal(device: DlnaDevice): DlnaStatus {
        // This read is not wrapped in optional, so its failure fails the whole status call. The
        // position and action reads are best-effort.
        val transport = transportState(device)
        val position = withTimeoutOrNull(timing.optionalPollTimeoutMs) { optional { readPosition(device) } }
        // A capability learned from a seek attempt takes precedence over the advertised actions.
        val advertisedSeek = if (seekCapability.containsKey(device.id)) null else {
            withTimeoutOrNull(timing.optionalPollTimeoutMs) {
                currentTransportActions(device)?.let { "SEEK" in it }
            }
        }
        return DlnaStatus(
            transportState = transport,
            positionMs = position?.positionMs,
            durationMs = position?.durationMs,
            seekSupported = seekCapability[device.id] ?: advertisedSeek,
        )
    }

    /**
     * Trimmed and uppercased. A missing or blank state becomes UNKNOWN.
     */
    internal suspend fun transportState(device: DlnaDevice): String =
        action(device, "GetTransportInfo")["CurrentTransportState"]
            ?.trim()
            ?.uppercase(Locale.US)
            ?.takeIf(String::isNotBlank)
            ?: "UNKNOWN"

    private suspend fun <T> commandBudget(message: String, block: suspend () -> T): T {
        try {
            return withTimeout(timing.commandTimeoutMs) { block() }
        } catch (exception: TimeoutCancellationException) {
            // A caller's own cancellation propagates as cancellation rather than becoming the
            // command's error message.
            currentCoroutineContext().ensureActive()
            throw DlnaException(message)
        }
    }

    /**
     * InstanceID 0 always comes first, followed by the arguments in the order given.
     */
    internal suspend fun action(
        device: DlnaDevice,
        name: String,
        vararg arguments: Pair<String, String>,
    ): Map<String, String> = transport.action(
        device,
        name,
        linkedMapOf("InstanceID" to "0", *arguments),
    )

    /**
     * Only DlnaException becomes null. Cancellation, including an enclosing timeout, passes
     * through so the surrounding withTimeoutOrNull still ends.
     */
    internal suspend fun <T> optional(block: suspend () -> T?): T? {
        return try {
            block()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: DlnaException) {
            // Observation failures must never interrupt a valid playback command.
            null
        }
    }
}
