/*
 * Gates playback on a remote entitlement check. allow builds a request from the stored token and
 * credentials, checks it, and discards the result if the credentials changed meanwhile. Allowed
 * sets the shared next-check interval. Denied shows at most one dialog per activity, and Transient
 * shows a toast. Every path except a still-valid grant returns false.
 */
package com.zalrevan.app.ui.trial

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.util.PerformanceTrace
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlaybackEntitlement {
    /**
     * This interval is shared by all callers and is updated only by an Allowed result.
     */
    var nextCheckMs: Long = 30_000L
        private set
    /**
     * Weak keys let destroyed activities drop out of the map, and true means a denial dialog is
     * open.
     */
    private val denialDialogs = WeakHashMap<AppCompatActivity, Boolean>()

    suspend fun allowFromCatalog(activity: AppCompatActivity): Boolean {
        // While a denial dialog is open, catalog entry is refused without checking again.
        if (denialDialogs[activity] == true) return false
        return allow(activity, finishOnDenied = false)
    }

    internal fun showDenied(activity: AppCompatActivity, trial: Boolean, challengeAllowed: Boolean, finishOnDismiss: Boolean) {
        // The map entry is removed on dismiss, so a later denial can show a new dialog.
        if (activity.isFinishing || activity.isDestroyed || denialDialogs[activity] == true) return
        denialDialogs[activity] = true
        DarkzinhoDialog(activity, if (trial) 4 else 6, challengeAllowed) {
            denialDialogs.remove(activity)
            if (finishOnDismiss) activity.finish()
        }.show()
    }

    suspend fun request(activity: AppCompatActivity): PlaybackAuthorizationRequest = withContext(Dispatchers.IO) {
        PlaybackAuthorizationRequest(CustomerSessionStore(activity).token(), ApiClient.username.orEmpty(), ApiClient.password.orEmpty())
    }

    suspend fun check(request: PlaybackAuthorizationRequest): PlaybackAuthorization =
        PlaybackAuthorizationChecker().check(request)

    suspend fun allow(
        activity: AppCompatActivity,
        finishOnDenied: Boolean = true,
        onDenied: () -> Unit = {}
    ): Boolean {
        val initialRequest = request(activity)
        val result = check(initialRequest)
        val checkedAt = PerformanceTrace.now()
        // Credentials changed while the check was running; the result no longer applies.
        if (initialRequest.identity != request(activity).identity) return false
        when (result) {
            is PlaybackAuthorization.Allowed -> {
                // The grant is shortened by the time spent after the check; for example,
                // validForMs 30000 with 500 ms elapsed leaves 29500.
                val remaining = result.validForMs?.minus((PerformanceTrace.now() - checkedAt).coerceAtLeast(0L))
                // The interval is held to between 1 ms and 30 s; without validForMs it is 30 s.
                nextCheckMs = minOf(30_000L, remaining ?: 30_000L).coerceAtLeast(1L)
                // A grant that ran out during the check is refused silently, with no dialog.
                if (remaining != null && remaining <= 0L) {
                    return false
                }
            }
            is PlaybackAuthorization.Denied -> {
                PerformanceTrace.event("entitlement_denied", "reason=${result.reason}")
                onDenied()
                showDenied(activity, result.trial, result.challengeAllowed, finishOnDenied)
                return false
            }
            is PlaybackAuthorization.Transient -> {
                PerformanceTrace.event("entitlement_unavailable", "reason=${result.reason}")
                // The toast is skipped when the activity is going away.
                if (!activity.isFinishing && !activity.isDestroyed)
                    Toast.makeText(activity, "Não foi possível verificar sua assinatura agora. Tente novamente.", Toast.LENGTH_LONG).show()
                return false
            }
        }
        return true
    }
}
