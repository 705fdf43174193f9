/*
 * Rechecks playback authorization in an endless loop, spacing the checks by the returned retry
 * delay. The loop stops once the activity is finishing or destroyed.
 */
package com.zalrevan.app.ui.player

import androidx.lifecycle.Lifecycle

import com.zalrevan.app.util.PerformanceTrace

internal suspend fun PlayerActivity.watchAuthorization() {
    // First wait until the current authorization window ends (at most 30 s), then keep rechecking.
    var retryAfterMs = minOf(
        30_000L,
        (authorizationUntilMs ?: PerformanceTrace.now()) - PerformanceTrace.now()
    ).coerceAtLeast(1L)
    // A null or already past authorizationUntilMs gives 1 ms, and 45 s remaining is capped to 30
    // 000 ms.
    if (isFinishing || isDestroyed) return
    awaitAuthorizationRetry(retryAfterMs)
    while (true) {
        // While not resumed, it polls every second without rechecking.
        retryAfterMs = if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            1_000L
        } else {
            recheckAuthorization().retryAfterMs
        }
        if (isFinishing || isDestroyed) return
        awaitAuthorizationRetry(retryAfterMs)
    }
}
