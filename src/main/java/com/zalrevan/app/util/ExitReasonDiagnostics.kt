/*
 * Logs, once per record, the most recent reason the system gives for this app's previous process
 * ending. reportPreviousExit asks ActivityManager for up to three exit records and picks the
 * newest by timestamp. It skips that record if its timestamp equals the one stored in its own
 * preferences file. Otherwise it writes a single log line with the reason label and code, status,
 * importance, memory sizes and a shortened description, then stores the timestamp so the next
 * launch does not repeat it.
 */
package com.zalrevan.app.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log

object ExitReasonDiagnostics {

    private const val TAG = "ZALREVAN-EXIT"
    private const val PREFERENCES_NAME = "zalrevan_exit_reason_v1"
    private const val KEY_LAST_REPORTED_TIMESTAMP = "last_reported_timestamp"

    fun reportPreviousExit(context: Context) {
        // getHistoricalProcessExitReasons exists only from API 30, so older devices return without
        // logging.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val appContext = context.applicationContext
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                ?: return
            // A pid of 0 asks for records from any of the package's processes, and at most three
            // are returned.
            val records = activityManager.getHistoricalProcessExitReasons(appContext.packageName, 0, 3)
            val latest = records.maxByOrNull { it.timestamp } ?: return
            val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val lastReportedAt = runCatching {
                preferences.getLong(KEY_LAST_REPORTED_TIMESTAMP, 0L)
            }.getOrDefault(0L)
            // A zero timestamp or one already reported ends here, so relaunches without a new exit
            // log nothing.
            if (latest.timestamp <= 0L || latest.timestamp == lastReportedAt) return

            val evidence = buildString(240) {
                append("previous_process_exit")
                append(" | reason=")
                append(reasonLabel(latest.reason))
                append("(")
                append(latest.reason)
                append(")")
                append(" | status=")
                append(latest.status)
                append(" | importance=")
                append(latest.importance)
                append(" | pss_kb=")
                append(latest.pss)
                append(" | rss_kb=")
                append(latest.rss)
                append(" | timestamp=")
                append(latest.timestamp)
                latest.description?.takeIf { it.isNotBlank() }?.let { description ->
                    append(" | description=")
                    append(description.take(180))
                }
            }
            Log.e(TAG, evidence)
            // The timestamp is stored only after logging. Any exception in this block is logged as
            // a read failure rather than thrown.
            preferences.edit().putLong(KEY_LAST_REPORTED_TIMESTAMP, latest.timestamp).apply()
        }.onFailure { error ->
            Log.e(TAG, "previous_process_exit_read_failed", error)
        }
    }

    /**
     * Codes not listed map to unknown, and the raw code is still logged beside the label.
     */
    private fun reasonLabel(reason: Int): String {
        return when (reason) {
            ApplicationExitInfo.REASON_ANR -> "anr"
            ApplicationExitInfo.REASON_CRASH -> "java_crash"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
            ApplicationExitInfo.REASON_OTHER -> "other"
            ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
            ApplicationExitInfo.REASON_SIGNALED -> "signaled"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
            ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
            else -> "unknown"
        }
    }
}
