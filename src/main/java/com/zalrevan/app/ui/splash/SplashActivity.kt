/*
 * Shows a splash screen that plays a bundled opening video while the saved login is restored in
 * the background, then opens either the home screen or the login screen. The session coroutine and
 * the player callbacks each report to the OpeningNavigationGate. After every such change
 * navigateWhenReady asks the gate for a destination, so whichever finishes last triggers
 * navigation. A main-thread handler drives three timers: a cap on the video, a delay before the
 * skip control appears and a cap on session lookup. Video position, remaining timeout, skip state
 * and whether the opening finished survive recreation through the saved-instance bundle, and
 * hasNavigated stops every path once a screen has been chosen.
 */
package com.zalrevan.app.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.RawResourceDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.HomeStartupSnapshot
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivitySplashBinding
import com.zalrevan.app.ui.login.LoginActivity
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : TvActivity() {
    private lateinit var binding: ActivitySplashBinding
    /**
     * Bound to the main looper so its runnables can touch views; removeCallbacksAndMessages(null)
     * clears all three timers at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var navigation: OpeningNavigationGate
    private var sessionJob: Job? = null
    /**
     * Set once a destination is started or the user backs out; nearly every callback checks it
     * first so no second screen is launched.
     */
    private var hasNavigated = false
    /**
     * True only between onResume and onPause; it gates playback, the opening timeout and the skip
     * control.
     */
    private var isForeground = false
    private var player: ExoPlayer? = null
    private var recoveryDialog: AlertDialog? = null
    /**
     * Playback position kept across onStop and recreation, so the video resumes where it stopped
     * instead of restarting.
     */
    private var openingPositionMs = 0L
    /**
     * Uptime when the opening timeout was last posted, or null while it is not running; the resume
     * and pause helpers use it to subtract elapsed time from openingTimeoutRemainingMs.
     */
    private var openingTimeoutStartedAtMs: Long? = null
    private var openingTimeoutRemainingMs = OPENING_TIMEOUT_MS
    private var firstFrameAtMs: Long? = null
    /**
     * Becomes true when revealSkipHint runs and is never reset; clicks and confirm keys skip only
     * while it is set.
     */
    private var skipEnabled = false

    /**
     * Fires when the video has had its whole foreground time budget without ending; it swaps in
     * the static logo and lets navigation proceed.
     */
    private val openingTimeout = Runnable {
        PerformanceTrace.event("splash_opening_timeout")
        finishOpening(showFallback = true)
    }

    private val revealSkipHint = Runnable {
        skipEnabled = true
        // The flag is set even in the background, so a later scheduleSkipHint posts with zero
        // delay; the view changes only while the opening is still on screen.
        if (!navigation.openingFinished && isForeground) {
            binding.tvSkipOpening.isEnabled = true
            binding.tvSkipOpening.isFocusable = true
            binding.tvSkipOpening.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            binding.tvSkipOpening.animate().alpha(0.9f).setDuration(250L).start()
        }
    }

    /**
     * Posted from onCreate and after each retry; if lookup still has not answered, it cancels the
     * job and takes the missing-session path.
     */
    private val sessionTimeout = Runnable {
        if (!navigation.sessionResolved && !hasNavigated && !isFinishing) {
            PerformanceTrace.event("splash_session_resolution_timeout")
            sessionJob?.cancel()
            resolveMissingSession()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A restored finished flag means the opening already ended before recreation, so the video
        // is not replayed.
        navigation = OpeningNavigationGate(savedInstanceState?.getBoolean(STATE_OPENING_FINISHED) == true)
        openingPositionMs = savedInstanceState?.getLong(STATE_OPENING_POSITION) ?: 0L
        // On first launch the bundle is null and the full OPENING_TIMEOUT_MS applies.
        openingTimeoutRemainingMs = savedInstanceState?.getLong(STATE_OPENING_TIMEOUT)
            ?: OPENING_TIMEOUT_MS
        skipEnabled = savedInstanceState?.getBoolean(STATE_SKIP_ENABLED) == true
        // Skip stays disabled and hidden from accessibility until the protection delay after the
        // first frame has passed.
        binding.tvSkipOpening.isEnabled = false
        binding.tvSkipOpening.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        binding.tvSkipOpening.setOnClickListener {
            if (skipEnabled && isForeground) finishOpening(showFallback = false)
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Backing out of the splash marks hasNavigated and clears the timers, so a
                    // pending session result or callback cannot start another screen after finish.
                    navigation.cancel()
                    hasNavigated = true
                    sessionJob?.cancel()
                    handler.removeCallbacksAndMessages(null)
                    releaseOpeningPlayer()
                    finish()
                }
            }
        )

        // Lookup runs alongside the video; the posted timeout is its upper bound.
        resolveSession()
        handler.postDelayed(sessionTimeout, SESSION_TIMEOUT_MS)
        if (navigation.openingFinished) showFallback()
    }

    private fun resolveSession() {
        // Runs hasSession on the IO dispatcher and then, back on the main thread, passes a
        // positive result to the gate or sends a negative one to resolveMissingSession. Each call
        // replaces sessionJob, so a retry from the dialog starts a fresh job.
        sessionJob = lifecycleScope.launch {
            try {
                val hasSession = withContext(Dispatchers.IO) { hasSession() }
                // The activity may have navigated or closed while the IO work ran; the result is
                // then dropped.
                if (hasNavigated || isFinishing || isDestroyed) return@launch
                // An answer arrived, so the session timeout is no longer needed.
                handler.removeCallbacks(sessionTimeout)
                if (!hasSession) {
                    resolveMissingSession()
                    return@launch
                }
                navigation.resolveSession(hasSession)
                if (hasSession) {
                    // Starting the home snapshot here lets home data load while the video is still
                    // playing; this is skipped when ScreenApiGateway is enabled.
                    if (!ScreenApiGateway.enabled) {
                        HomeStartupSnapshot.start(applicationContext)
                    }
                    PerformanceTrace.event("splash_session_ready_async")
                }
                navigateWhenReady()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                PerformanceTrace.error("splash_session_resolution_failed", failure)
                handler.removeCallbacks(sessionTimeout)
                resolveMissingSession()
            }
        }
    }

    /**
     * Restores the customer session, then makes sure ApiClient holds screen credentials, trying in
     * order: credentials already in ApiClient, credentials saved in SessionStore, then fresh ones
     * fetched with the customer token and saved. The first step that succeeds returns true.
     */
    private suspend fun hasSession(): Boolean {
        val customerSessionStore = CustomerSessionStore(applicationContext)
        var customerSession = runCatching { customerSessionStore.restore() }
            .onFailure {
                PerformanceTrace.error("splash_customer_session_restore_failed", it)
            }
            .getOrNull()
        // Retries only when a session is saved but did not restore, waiting 750, 1500 and 2250 ms
        // (4.5 s in all) and stopping at the first success.
        if (customerSession == null && customerSessionStore.hasSavedSession()) {
            // Retry restoring the saved session with increasing delays.
            for (attempt in 1..3) {
                delay(750L * attempt)
                customerSession = runCatching { customerSessionStore.restore() }
                    .onFailure {
                        PerformanceTrace.error("splash_customer_session_restore_failed", it)
                    }
                    .getOrNull()
                if (customerSession != null) break
            }
        }

        val screenStore = SessionStore(applicationContext)
        if (customerSession != null) {
            if (!ApiClient.username.isNullOrBlank() && !ApiClient.password.isNullOrBlank()) {
                return true
            }
            if (runCatching { screenStore.restoreIntoApiClient() }
                    .onFailure {
                        PerformanceTrace.error("splash_session_restore_failed", it)
                    }
                    .getOrDefault(false)
            ) {
                return true
            }
            return try {
                // True only if access came back, saving succeeded and restoring into ApiClient
                // succeeded; the && chain skips the restore when the save fails.
                val access = CustomerApiGateway.access(customerSession.token)
                access != null &&
                    screenStore.save(access.username, access.password) &&
                    screenStore.restoreIntoApiClient()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                PerformanceTrace.error("splash_customer_access_restore_failed", failure)
                false
            }
        }

        // Without a customer session, credentials left in ApiClient are cleared so later calls
        // cannot use them.
        ApiClient.username = null
        ApiClient.password = null
        return false
    }

    /**
     * While a customer session is still saved, the user is not sent to login. A non-cancelable
     * dialog offers three choices: retry (new lookup and new timeout), sign in again (resolved as
     * no session, leading to login) or close the app. With nothing saved it resolves as no session
     * and navigates when the opening allows.
     */
    private fun resolveMissingSession() {
        if (hasNavigated || isFinishing || isDestroyed) return
        if (CustomerSessionStore(applicationContext).hasSavedSession()) {
            handler.removeCallbacks(sessionTimeout)
            // A second timeout or failure while the dialog is open does not stack another dialog.
            if (recoveryDialog?.isShowing == true) return
            recoveryDialog = AlertDialog.Builder(this)
                .setTitle("Restaurando seu acesso")
                .setMessage(
                    "Seu login continua salvo. A TV ainda não conseguiu recuperar o " +
                        "acesso. Aguarde a conexão e tente novamente."
                )
                .setPositiveButton("Tentar novamente") { _, _ ->
                    recoveryDialog = null
                    resolveSession()
                    handler.postDelayed(sessionTimeout, SESSION_TIMEOUT_MS)
                }
                .setNeutralButton("Entrar novamente") { _, _ ->
                    recoveryDialog = null
                    navigation.resolveSession(false)
                    navigateWhenReady()
                }
                .setNegativeButton("Fechar app") { _, _ -> finish() }
                .setCancelable(false)
                .show()
            return
        }
        navigation.resolveSession(false)
        navigateWhenReady()
    }

    private fun playStudioOpening() {
        // The player check avoids building a second player when onStart repeats before onStop
        // released the first.
        if (hasNavigated || navigation.openingFinished || player != null) return
        try {
            val item = MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.raw.zalrevan_opening_landscape_v2))
            binding.splashPlayer.visibility = View.VISIBLE
            binding.ivOpeningFallbackLogo.visibility = View.GONE
            // The opaque curtain hides the empty surface until the first frame renders and it
            // fades out.
            binding.vOpeningCurtain.alpha = 1f

            ExoPlayer.Builder(this).build().also { exoPlayer ->
                player = exoPlayer
                binding.splashPlayer.player = exoPlayer
                exoPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    true
                )
                exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
                // Starting at the kept position makes playback continue after onStop released the
                // player or after recreation.
                exoPlayer.setMediaItem(item, openingPositionMs)
                exoPlayer.addListener(object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        if (hasNavigated || navigation.openingFinished ||
                            isFinishing || isDestroyed
                        ) {
                            return
                        }
                        // Only the first frame counts, so skip protection is measured from when
                        // the video first appeared, not from each re-render after resuming.
                        if (firstFrameAtMs == null) {
                            firstFrameAtMs = SystemClock.uptimeMillis()
                        }
                        binding.vOpeningCurtain.animate().cancel()
                        binding.vOpeningCurtain.animate().alpha(0f).setDuration(180L).start()
                        scheduleSkipHint()
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) {
                            // A natural end keeps the paused last frame on screen (no fallback)
                            // and hands over to navigation.
                            finishOpening(showFallback = false)
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (hasNavigated || isFinishing || isDestroyed) return
                        PerformanceTrace.error("splash_opening_playback_failed", error)
                        finishOpening(showFallback = true)
                    }
                })
                exoPlayer.prepare()
                // Plays only if the activity is already resumed; otherwise onResume starts it.
                exoPlayer.playWhenReady = isForeground
            }
        } catch (failure: Exception) {
            PerformanceTrace.error("splash_opening_setup_failed", failure)
            finishOpening(showFallback = true)
        }
        // Runs after the try in both cases; after a setup failure the opening is marked finished,
        // so it returns without posting.
        resumeOpeningTimeout()
    }

    /**
     * Schedules the skip control for SKIP_PROTECTION_MS after the first frame: a frame shown 400
     * ms ago gives an 800 ms delay, while one past 1200 ms, or skip already enabled, gives zero.
     */
    private fun scheduleSkipHint() {
        handler.removeCallbacks(revealSkipHint)
        if (!isForeground || navigation.openingFinished || firstFrameAtMs == null) return
        val visibleMs = SystemClock.uptimeMillis() - firstFrameAtMs!!
        val delay = if (skipEnabled) {
            0L
        } else {
            (SKIP_PROTECTION_MS - visibleMs).coerceAtLeast(0L)
        }
        handler.postDelayed(revealSkipHint, delay)
    }

    /**
     * The single exit from the opening, reached by end, skip, timeout or error; the guard makes
     * later calls no-ops. On error or timeout the player is released and the logo is shown, the
     * spinner appears if the session is still pending, and navigation proceeds if it is already
     * resolved.
     */
    private fun finishOpening(showFallback: Boolean) {
        if (hasNavigated || navigation.openingFinished || isFinishing || isDestroyed) return
        navigation.finishOpening()
        pauseOpeningTimeout()
        handler.removeCallbacks(revealSkipHint)
        binding.tvSkipOpening.animate().cancel()
        binding.tvSkipOpening.visibility = View.GONE
        player?.pause()
        if (showFallback) {
            releaseOpeningPlayer()
            this.showFallback()
        }
        if (!navigation.sessionResolved) {
            binding.pbOpeningSession.visibility = View.VISIBLE
        }
        navigateWhenReady()
    }

    private fun showFallback() {
        binding.vOpeningCurtain.animate().cancel()
        binding.vOpeningCurtain.alpha = 1f
        binding.ivOpeningFallbackLogo.visibility = View.VISIBLE
        binding.tvSkipOpening.visibility = View.GONE
        binding.pbOpeningSession.visibility =
            if (navigation.sessionResolved) View.GONE else View.VISIBLE
    }

    /**
     * Called after every state change; a null destination from the gate means wait. Once a
     * destination is taken, hasNavigated and the cleared handler make this one-shot.
     */
    private fun navigateWhenReady() {
        if (hasNavigated || isFinishing || isDestroyed) return
        val destination = navigation.takeDestination() ?: return
        hasNavigated = true
        handler.removeCallbacksAndMessages(null)
        player?.pause()
        binding.pbOpeningSession.visibility = View.GONE
        val next = if (destination == OpeningNavigationGate.Destination.HOME) {
            MainActivity::class.java
        } else {
            LoginActivity::class.java
        }
        try {
            startActivity(Intent(this, next))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        } catch (failure: Exception) {
            PerformanceTrace.error("splash_navigation_failed", failure)
            if (next != LoginActivity::class.java) {
                runCatching { startActivity(Intent(this, LoginActivity::class.java)) }
            }
            finish()
        }
    }

    /**
     * Confirm keys are always consumed on this screen; only the first down press, with skip
     * enabled and in the foreground, skips.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER ||
            event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        ) {
            if (event.action == KeyEvent.ACTION_DOWN &&
                event.repeatCount == 0 &&
                skipEnabled &&
                isForeground
            ) {
                finishOpening(showFallback = false)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The player is built here and released in onStop, so returning from the background rebuilds
     * it at the kept position; a finished opening shows the logo instead.
     */
    override fun onStart() {
        super.onStart()
        if (hasNavigated) return
        if (navigation.openingFinished) {
            showFallback()
        } else {
            playStudioOpening()
        }
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
        navigation.setForeground(true)
        // Retried on every resume, so a destination that became available meanwhile is acted on.
        navigateWhenReady()
        if (!hasNavigated && !navigation.openingFinished) {
            player?.play()
            // The timeout and skip delay resume only while the opening is still running.
            resumeOpeningTimeout()
            scheduleSkipHint()
        }
    }

    override fun onPause() {
        isForeground = false
        navigation.setForeground(false)
        // Records the elapsed timeout time so the budget only counts foreground playback.
        pauseOpeningTimeout()
        handler.removeCallbacks(revealSkipHint)
        runCatching { player?.pause() }
        super.onPause()
    }

    override fun onStop() {
        // Captured before release so playStudioOpening can continue from here.
        openingPositionMs = player?.currentPosition ?: openingPositionMs
        releaseOpeningPlayer()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_OPENING_FINISHED, navigation.openingFinished)
        outState.putLong(STATE_OPENING_POSITION, player?.currentPosition ?: openingPositionMs)
        // If the timeout is running, the time since it started is subtracted: 22000 remaining with
        // 5000 elapsed saves 17000, never below zero.
        val elapsed = openingTimeoutStartedAtMs?.let { SystemClock.uptimeMillis() - it } ?: 0L
        outState.putLong(
            STATE_OPENING_TIMEOUT,
            (openingTimeoutRemainingMs - elapsed).coerceAtLeast(0L)
        )
        outState.putBoolean(STATE_SKIP_ENABLED, skipEnabled)
        super.onSaveInstanceState(outState)
    }

    /**
     * Posts the timeout once for the remaining budget; the started-at check stops double posting
     * when onResume and playStudioOpening both call it.
     */
    private fun resumeOpeningTimeout() {
        if (!isForeground || hasNavigated || navigation.openingFinished || player == null) return
        if (openingTimeoutStartedAtMs != null) return
        openingTimeoutStartedAtMs = SystemClock.uptimeMillis()
        handler.postDelayed(openingTimeout, openingTimeoutRemainingMs)
    }

    /**
     * A timer started 3000 ms ago with 22000 left leaves 19000; when no timer is running nothing
     * changes.
     */
    private fun pauseOpeningTimeout() {
        handler.removeCallbacks(openingTimeout)
        openingTimeoutStartedAtMs?.let { startedAt ->
            val elapsed = SystemClock.uptimeMillis() - startedAt
            openingTimeoutRemainingMs =
                (openingTimeoutRemainingMs - elapsed).coerceAtLeast(0L)
        }
        openingTimeoutStartedAtMs = null
    }

    /**
     * The view is detached before the release so it no longer points at the released player; the
     * timeout also stops, since it requires a player.
     */
    private fun releaseOpeningPlayer() {
        pauseOpeningTimeout()
        binding.vOpeningCurtain.animate().cancel()
        binding.splashPlayer.player = null
        runCatching { player?.release() }
        player = null
    }

    override fun onDestroy() {
        // Dismissed so the dialog window does not outlive the activity.
        recoveryDialog?.dismiss()
        recoveryDialog = null
        navigation.cancel()
        handler.removeCallbacksAndMessages(null)
        releaseOpeningPlayer()
        super.onDestroy()
    }

    companion object {
        /**
         * Video cap, skip delay after the first frame, and session lookup cap, all in
         * milliseconds.
         */
        private const val OPENING_TIMEOUT_MS = 22_000L
        private const val SKIP_PROTECTION_MS = 1_200L
        private const val SESSION_TIMEOUT_MS = 30_000L
        /**
         * Bundle keys for the opening state kept across recreation.
         */
        private const val STATE_OPENING_FINISHED = "opening_finished"
        private const val STATE_OPENING_POSITION = "opening_position"
        private const val STATE_OPENING_TIMEOUT = "opening_timeout"
        private const val STATE_SKIP_ENABLED = "opening_skip_enabled"
    }
}
