/*
 * Polls the customer's subscription while an activity is in use, shows the notice the server
 * returns in a dialog, acknowledges it, and then asks once for the notification permission. resume
 * starts a loop in the activity's lifecycle scope and stop cancels it. The showing flag is cleared
 * by the dialog's callback, so no second dialog opens while one is up.
 */
package com.zalrevan.app.ui.trial

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.CustomerSubscription
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TrialLifecycle(private val activity: AppCompatActivity) {
    private var job: Job? = null
    private var showing = false

    fun resume() {
        // Cancelling first keeps repeated resume calls from running two polling loops at once.
        job?.cancel()
        // Checks right away, then once a minute while the activity's scope is alive.
        job = activity.lifecycleScope.launch {
            check()
            while (true) {
                delay(60_000)
                check()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun check() {
        if (showing || activity.isFinishing || activity.isDestroyed) return
        val session = CustomerSessionStore(activity).restore() ?: return
        if (session.customerId == null) return
        try {
            val subscription: CustomerSubscription = CustomerApiGateway.subscription(session.token)
            // Runs on every successful fetch, even when no notice follows.
            TrialNoticeWorker.schedule(activity, subscription)
            val lifecycle = subscription.lifecycle ?: return
            val key = lifecycle.get("notice")?.takeUnless { it.isJsonNull }?.asString ?: return
            val id = lifecycle.get("notice_key")?.takeUnless { it.isJsonNull }?.asString ?: return
            // The fetch may finish after the activity has paused, so the dialog is only opened
            // while it is resumed.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
            showing = true
            DarkzinhoDialog(
                activity,
                TrialMilestones.screen(key),
                lifecycle.get("challenge_eligible")?.asBoolean == true,
            ) { showing = false }.show()
            // If this call throws, the permission step below is skipped for this check.
            CustomerApiGateway.acknowledgeNotice(session.token, id)
        } catch (error: CancellationException) {
            // Rethrowing keeps stop able to end the loop instead of the cancellation being
            // swallowed as an ordinary failure.
            throw error
        } catch (_: Exception) {
            return
        }
        // Asks for the notification permission only once.
        try {
            if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
            val preferences = activity.getSharedPreferences("trial_notifications", Context.MODE_PRIVATE)
            if (preferences.getBoolean("permission_requested", false)) return
            // The flag is stored before the request, so a denied or dismissed prompt is never
            // shown again by this code.
            preferences.edit().putBoolean("permission_requested", true).apply()
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2401)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
    }

    companion object {
        /**
         * Tries the millisecond pattern first, then the plain one; an explicit offset is required,
         * strict parsing rejects out-of-range fields, and blank or unparsable input gives null.
         */
        fun parseTime(value: String?): Long? {
            if (value.isNullOrBlank()) return null
            val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")
            for (pattern in patterns) {
                try {
                    val parser = SimpleDateFormat(pattern, Locale.US)
                    parser.timeZone = TimeZone.getTimeZone("UTC")
                    parser.isLenient = false
                    return parser.parse(value)?.time
                } catch (_: Exception) {
                }
            }
            return null
        }
    }
}
