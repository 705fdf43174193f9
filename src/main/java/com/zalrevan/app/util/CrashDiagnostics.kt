/*
 * Records uncaught exceptions in a private preferences file and uses that record to detect crash
 * loops across process restarts. install first logs any unreported summary left by the previous
 * run. It then chains a default uncaught handler that writes a short crash summary, a timestamp
 * and a windowed crash count before handing the crash on. isRecoveryMode reads the same count and
 * window start to report whether at least two crashes fell within thirty minutes, and
 * markRuntimeStable resets them. Crashes are only recorded once install has run.
 */
package com.zalrevan.app.util

import android.content.Context
import android.os.Process
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.asSequence
import kotlin.ranges.coerceAtMost
import kotlin.sequences.generateSequence
import kotlin.sequences.joinToString
import kotlin.sequences.last
import kotlin.sequences.take
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlin.text.take

object CrashDiagnostics {

    private const val TAG = "ZALREVAN-CRASH"
    private const val PREFERENCES_NAME = "zalrevan_crash_diagnostics_v2"
    private const val KEY_LAST_CRASH = "last_crash"
    private const val KEY_LAST_CRASH_AT = "last_crash_at"
    private const val KEY_CRASH_COUNT = "crash_count"
    private const val KEY_WINDOW_STARTED_AT = "window_started_at"
    private const val KEY_REPORTED_CRASH_AT = "reported_crash_at"
    private const val CRASH_LOOP_WINDOW_MS = 30 * 60 * 1000L
    private const val RECOVERY_THRESHOLD = 2
    private const val MAX_STACK_FRAMES = 14
    /**
     * Guards install so repeated calls neither log the previous crash again nor wrap the handler a
     * second time.
     */
    private val installed = AtomicBoolean(false)
    /**
     * Set once per process, so only the first uncaught exception is persisted; any later one goes
     * straight to the previous handler.
     */
    private val handlingCrash = AtomicBoolean(false)

    fun install(context: Context) {
        if (!installed.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        reportPreviousCrash(appContext)
        // Captured before replacement so that each crash still reaches the earlier handling after
        // it is recorded.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            if (handlingCrash.compareAndSet(false, true)) {
                persistCrash(appContext, thread, error)
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error)
            } else {
                // With no earlier handler to pass to, the process is ended here instead.
                Process.killProcess(Process.myPid())
            }
        }
    }

    fun isRecoveryMode(context: Context): Boolean {
        return runCatching {
            val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val startedAt = preferences.getLong(KEY_WINDOW_STARTED_AT, 0L)
            val elapsed = System.currentTimeMillis() - startedAt
            val count = preferences.getInt(KEY_CRASH_COUNT, 0)
            // Example: count 2 with a window started ten minutes ago gives elapsed 600000 ms, so
            // true. A start of 0, or a negative elapsed after the clock moved back, gives false,
            // and so does any read failure.
            count >= RECOVERY_THRESHOLD && startedAt > 0L && elapsed in 0..CRASH_LOOP_WINDOW_MS
        }.getOrDefault(false)
    }

    /**
     * Clears the count, the window start and the stored summary, so lastCrashSummary returns null
     * and nothing is logged at the next install until a new crash.
     */
    fun markRuntimeStable(context: Context) {
        runCatching {
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_CRASH_COUNT, 0)
                .putLong(KEY_WINDOW_STARTED_AT, 0L)
                .remove(KEY_LAST_CRASH)
                .apply()
        }.onFailure { error ->
            Log.e(TAG, "mark_runtime_stable_failed", error)
        }
    }

    fun lastCrashSummary(context: Context): String? {
        return runCatching {
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_CRASH, null)
        }.getOrNull()
    }

    private fun persistCrash(context: Context, thread: Thread, error: Throwable) {
        runCatching {
            // Follows the cause chain to its deepest throwable, so the summary describes the root
            // and not its wrapper.
            val root = generateSequence(error) { it.cause }.last()
            // For an out-of-memory root only the thread and class are written, with no message or
            // stack-trace text.
            val summary = if (root is OutOfMemoryError) {
                buildString(96) {
                    append("thread=")
                    append(thread.name.take(80))
                    append(" | cause=java.lang.OutOfMemoryError")
                }
            } else {
                // URLs in the message are masked as <url> before it is cut to 300 characters.
                val message = root.message
                    ?.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "<url>")
                    ?.take(300)
                    .orEmpty()
                // Only the root's first 14 frames are kept, one per line.
                val frames = root.stackTrace.asSequence()
                    .take(MAX_STACK_FRAMES)
                    .joinToString("\n") { frame -> frame.toString() }
                buildString(1_600) {
                    append("thread=")
                    append(thread.name.take(80))
                    append(" | cause=")
                    append(root.javaClass.name)
                    if (message.isNotBlank()) {
                        append(" | message=")
                        append(message)
                    }
                    if (frames.isNotBlank()) {
                        appendLine()
                        append(frames)
                    }
                }.take(6_000)
            }

            val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val startedAt = runCatching {
                preferences.getLong(KEY_WINDOW_STARTED_AT, 0L)
            }.getOrDefault(0L)
            val elapsed = now - startedAt
            // Crashes inside the crash-loop window keep counting; otherwise a new window starts.
            val inCrashWindow = startedAt > 0L && elapsed in 0..CRASH_LOOP_WINDOW_MS
            val nextWindowStart = if (inCrashWindow) startedAt else now
            // Example: a window started 10 minutes ago with count 1 gives count 2 and keeps its
            // start. A window started 40 minutes ago gives count 1 and a new start of now. The
            // count is capped at 20.
            val previousCount = if (inCrashWindow) {
                runCatching { preferences.getInt(KEY_CRASH_COUNT, 0) }.getOrDefault(0)
            } else {
                0
            }
            // commit writes synchronously, so the record is stored before the next handler or
            // killProcess ends the process.
            preferences.edit()
                .putString(KEY_LAST_CRASH, summary)
                .putLong(KEY_LAST_CRASH_AT, now)
                .putLong(KEY_WINDOW_STARTED_AT, nextWindowStart)
                .putInt(KEY_CRASH_COUNT, (previousCount + 1).coerceAtMost(20))
                .commit()
        }
    }

    private fun reportPreviousCrash(context: Context) {
        runCatching {
            val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val lastCrashAt = preferences.getLong(KEY_LAST_CRASH_AT, 0L)
            val reportedAt = preferences.getLong(KEY_REPORTED_CRASH_AT, 0L)
            val summary = preferences.getString(KEY_LAST_CRASH, null)
            // Comparing against reportedAt logs each crash only once across launches.
            if (summary != null && lastCrashAt > 0L && lastCrashAt != reportedAt) {
                Log.e(TAG, "previous_uncaught_crash | $summary")
                preferences.edit().putLong(KEY_REPORTED_CRASH_AT, lastCrashAt).apply()
            }
        }.onFailure { error ->
            Log.e(TAG, "previous_crash_record_unreadable", error)
        }
    }
}
