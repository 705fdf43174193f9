/*
 * Checks the customer's subscription with the server in the background, keeps a 15-minute periodic
 * check and one-off milestone runs scheduled, and posts at most one notification per customer and
 * notice key. doWork reads the stored token, fetches the subscription, passes it to schedule, then
 * reads "notice" and "notice_key" from the lifecycle JSON. Both paths share the
 * "trial_notifications" preferences: notice keys record notifications already shown, and
 * "scheduled" holds the fingerprint of the last milestone plan. Milestone runs execute this same
 * worker, so each one refreshes data and reschedules.
 */
package com.zalrevan.app.ui.trial

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.JsonElement
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.data.CustomerSubscription
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class TrialNoticeWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // With no stored token the run ends as success, so nothing retries while signed out.
        val token = CustomerSessionStore(applicationContext).token() ?: return Result.success()
        return try {
            val response = CustomerApiGateway.subscription(token)
            // Scheduling runs before the lifecycle check, so jobs are refreshed even when
            // lifecycle is missing.
            schedule(applicationContext, response)
            // This retry path has no attempt cap, unlike the exception path below.
            val lifecycle = response.lifecycle ?: return Result.retry()
            val notice = lifecycle["notice"]?.takeUnless(JsonElement::isJsonNull)?.asString
            val key = lifecycle["notice_key"]?.takeUnless(JsonElement::isJsonNull)?.asString
            // A "welcome" notice never produces a notification here.
            if (notice != null && notice != "welcome" && key != null) {
                val preferences = applicationContext.getSharedPreferences("trial_notifications", Context.MODE_PRIVATE)
                // If no session is restored, the prefix becomes the text "null".
                val sessionKey = "${CustomerSessionStore(applicationContext).restore()?.customerId}:$key"
                // The key is marked only when a notification is actually posted, so a notice
                // blocked by missing permission on API 33+ can still appear once permission is
                // granted.
                if (!preferences.getBoolean(sessionKey, false) &&
                    (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                ) {
                    val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Channels exist only from API 26; creating an existing channel again keeps it
                    // in place.
                    if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel("subscription", "Sua assinatura TV Dark", NotificationManager.IMPORTANCE_DEFAULT))
                    // Any unlisted notice value gets the trial-ended text.
                    val text = when (notice) {
                        "twelve" -> "Faltam 12 horas para seu teste terminar."
                        "six" -> "Faltam 6 horas para seu teste terminar."
                        "three" -> "Faltam 3 horas para seu teste terminar."
                        "half_hour" -> "Seu teste termina em até 30 minutos."
                        "paid_expired" -> "Seu plano venceu. Abra a TV Dark para renovar."
                        else -> "Seu teste terminou. Conheça nossos planos na TV Dark."
                    }
                    val open = PendingIntent.getActivity(applicationContext, 0, Intent(applicationContext, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    // The fixed id means each new notice replaces the previous one.
                    manager.notify(2401, NotificationCompat.Builder(applicationContext, "subscription").setSmallIcon(R.drawable.ic_notification).setContentTitle("TV Dark").setContentText(text).setContentIntent(open).setAutoCancel(true).build())
                    preferences.edit().putBoolean(sessionKey, true).apply()
                }
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Other errors retry while runAttemptCount is 0, 1 or 2, then this run fails.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
    companion object {
        fun schedule(context: Context, subscription: CustomerSubscription) {
            val workManager = WorkManager.getInstance(context)
            // KEEP leaves an existing periodic job as it is, so repeated calls do not reset its
            // timer.
            workManager.enqueueUniquePeriodicWork("subscription-reconcile", ExistingPeriodicWorkPolicy.KEEP, PeriodicWorkRequestBuilder<TrialNoticeWorker>(15, TimeUnit.MINUTES).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
            val serverNow = subscription.lifecycle?.get("server_now")?.takeUnless(JsonElement::isJsonNull)?.asString ?: return
            val now = TrialLifecycle.parseTime(serverNow) ?: return
            val end = TrialLifecycle.parseTime(subscription.expiresAt) ?: return
            val customer = CustomerSessionStore(context).restore()?.customerId ?: return
            // Milestones are rescheduled only when this fingerprint changes
            val fingerprint = "5h:$customer:${subscription.expiresAt}:${subscription.trial}:${subscription.state}"
            val preferences = context.getSharedPreferences("trial_notifications", Context.MODE_PRIVATE)
            if (preferences.getString("scheduled", null) == fingerprint) return
            // Old milestones are cancelled before the new fingerprint is saved, so a changed
            // expiry never leaves stale runs queued.
            workManager.cancelAllWorkByTag("subscription-milestone")
            preferences.edit().putString("scheduled", fingerprint).apply()
            // The fingerprint is already saved, so a blocked or inactive state does not trigger
            // the cancellation again.
            if (subscription.state == "blocked" || subscription.state == "inactive") return
            val offsets = if (subscription.trial) listOf(30, 0) else listOf(0)
            offsets.forEach { minutes ->
                val delay = end - minutes * 60_000L - now
                // Milestones already past, with delay of zero or less, are skipped.
                if (delay > 0) workManager.enqueue(OneTimeWorkRequestBuilder<TrialNoticeWorker>().setInitialDelay(delay, TimeUnit.MILLISECONDS).setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).addTag("subscription-milestone").build())
            }
        }
    }
}
