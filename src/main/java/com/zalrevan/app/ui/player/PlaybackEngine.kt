/*
 * Keeps one ExoPlayer per process so a detail screen can preload media and the player screen can
 * take it over without preparing again. preload prepares a URL paused and arms a 45-second
 * main-thread timer that releases the player unless markPlaybackActive claims it first.
 * abandonPreload and trimMemory release an unclaimed player earlier, and releasePlayback releases
 * it whether claimed or not. The preparation fields describe what the current player holds and are
 * cleared on every release. preparedIsLive is volatile because the load control built here reads
 * it, and ExoPlayer consults its load control on the playback thread.
 */
package com.zalrevan.app.ui.player

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Handler
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import com.zalrevan.app.data.MediaNetworkMetrics
import com.zalrevan.app.util.ContentVisibilityPolicy
import com.zalrevan.app.util.PerformanceTrace

/** Process-owned ExoPlayer reused by detail preview and player handoff. */
object PlaybackEngine {
    private val mainHandler = Handler(Looper.getMainLooper())
    private const val ABANDONED_PRELOAD_TIMEOUT_MS = 45_000L
    /**
     * The playbackActive check keeps a timer that fires late from releasing a player that playback
     * has claimed.
     */
    private val releaseAbandonedPreload = Runnable {
        if (!playbackActive) release()
    }
    private var playerInstance: ExoPlayer? = null
    private var playbackActive = false

    var preparedUrl: String? = null
        private set
    var prepareStartedAtMs: Long = 0L
        private set
    var firstReadyObserved: Boolean = false
        private set
    var firstFrameObserved: Boolean = false
        private set
    private var preloadReadyLoggedForUrl: String? = null
    @Volatile
    internal var preparedIsLive: Boolean = false

    private val engineListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val url = preparedUrl ?: return
            // Logs readiness once per prepared URL and only while previewing, so later READY
            // transitions for the same URL, such as after buffering, log nothing.
            if (!playbackActive && playbackState == Player.STATE_READY && preloadReadyLoggedForUrl != url) {
                firstReadyObserved = true
                preloadReadyLoggedForUrl = url
                PerformanceTrace.mark("media_preload_ready", prepareStartedAtMs)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (!playbackActive) PerformanceTrace.error("media_preload_player_error", error)
        }
    }

    fun getOrCreate(application: Application): ExoPlayer {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "ExoPlayer must be obtained on the main thread"
        }
        // Built lazily; later calls return the same instance until release clears playerInstance.
        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialise.
        return playerInstance ?: ExoPlayer.Builder(
            application,
            DefaultRenderersFactory(application).setEnableDecoderFallback(true)
        )
            .setLoadControl(createLoadControl(application))
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .build()
            .also {
                // The listener is attached once per built player and removed again in release.
                it.setHandleAudioBecomingNoisy(true)
                it.addListener(engineListener)
                playerInstance = it
            }
    }

    fun preload(application: Application, rawUrl: String?): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Media preload must be started on the main thread"
        }
        val url = rawUrl?.trim().orEmpty()
        // Refuses blank URLs, URLs that isYoutubePageUrl flags, and any URL other than the one
        // active playback already owns, so a preview never replaces playing media.
        if (url.isBlank() ||
            ContentVisibilityPolicy.isYoutubePageUrl(url) ||
            (playbackActive && preparedUrl != url)
        ) {
            return false
        }
        val player = getOrCreate(application)
        // The same URL already prepared without error: only the release timer is pushed back, so
        // repeated preloads of one URL do not restart loading.
        if (preparedUrl == url && player.mediaItemCount > 0 &&
            player.playerError == null && player.playbackState != Player.STATE_IDLE
        ) {
            scheduleAbandonedPreloadRelease()
            return true
        }
        return try {
            val startedAt = PerformanceTrace.now()
            MediaNetworkMetrics.beginPlayback(url, origin = "detail_preload")
            if (player.mediaItemCount > 0) player.stop()
            beginPreparation(url, startedAt)
            player.setMediaSource(PlaybackMediaSourceFactory.create(url))
            // Prepared paused, so the preview only buffers until a caller starts playback.
            player.playWhenReady = false
            player.prepare()
            scheduleAbandonedPreloadRelease()
            PerformanceTrace.event("media_preload_started")
            true
        } catch (error: RuntimeException) {
            PerformanceTrace.error("media_preload_failed", error)
            invalidatePreparedMedia()
            false
        }
    }

    /** Marks playback as active so a pending preload release cannot release this engine. */
    fun markPlaybackActive(isLive: Boolean = false) {
        preparedIsLive = isLive
        check(Looper.myLooper() == Looper.getMainLooper())
        playbackActive = true
        // Cancelling the timer hands ownership to playback; from here only releasePlayback can
        // release the player.
        mainHandler.removeCallbacks(releaseAbandonedPreload)
    }

    /** Releases the preloaded player for this URL unless playback has taken ownership. */
    fun abandonPreload(rawUrl: String?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Compares with the trimmed form because preload stores URLs trimmed.
        if (!playbackActive && preparedUrl == rawUrl?.trim()) {
            release()
        }
    }

    fun releasePlayback() {
        check(Looper.myLooper() == Looper.getMainLooper())
        playbackActive = false
        release()
    }

    fun trimMemory(level: Int) {
        // Off the main thread the call is ignored rather than failing, and only levels at or above
        // TRIM_MEMORY_UI_HIDDEN release an unclaimed player.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (!playbackActive && level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) release()
        }
    }

    private fun scheduleAbandonedPreloadRelease() {
        if (playbackActive) return
        // Removing first restarts the 45-second countdown on each call instead of stacking timers.
        mainHandler.removeCallbacks(releaseAbandonedPreload)
        mainHandler.postDelayed(releaseAbandonedPreload, ABANDONED_PRELOAD_TIMEOUT_MS)
    }

    /**
     * playerInstance is cleared before releasing, so getOrCreate builds a fresh player even if
     * release throws; finally resets the preparation fields in every case.
     */
    private fun release() {
        mainHandler.removeCallbacks(releaseAbandonedPreload)
        val player = playerInstance
        playerInstance = null
        playbackActive = false
        try {
            player?.removeListener(engineListener)
            player?.release()
        } catch (error: RuntimeException) {
            PerformanceTrace.error("playback_engine_release_failed", error)
        } finally {
            invalidatePreparedMedia()
        }
    }

    private fun createLoadControl(application: Application): LoadControl {
        val activityManager = application.getSystemService(Application.ACTIVITY_SERVICE)
            as? ActivityManager
        // A missing ActivityManager counts as a normal device.
        val isLowRamDevice = activityManager?.isLowRamDevice == true
        // The lambda reads preparedIsLive each time it runs, so one load control follows whichever
        // media is currently prepared.
        return LiveLoadControl.create(isLowRamDevice) { preparedIsLive }
    }

    /**
     * Records the URL and start time of a new preparation and clears the readiness flags so they
     * describe only this one.
     */
    fun beginPreparation(url: String, startedAtMs: Long, isLive: Boolean = false) {
        preparedIsLive = isLive
        preparedUrl = url
        prepareStartedAtMs = startedAtMs
        firstReadyObserved = false
        firstFrameObserved = false
        preloadReadyLoggedForUrl = null
    }

    fun invalidatePreparedMedia() {
        preparedIsLive = false
        preparedUrl = null
        prepareStartedAtMs = 0L
        firstReadyObserved = false
        firstFrameObserved = false
        preloadReadyLoggedForUrl = null
    }

    /**
     * Nothing inside the engine sets firstFrameObserved except this call; beginPreparation and
     * invalidatePreparedMedia clear it.
     */
    fun markFirstFrame() {
        firstFrameObserved = true
    }

    fun markReady() {
        firstReadyObserved = true
    }
}
