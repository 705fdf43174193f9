/*
 * Application subclass that registers update handling and crash and exit diagnostics at startup,
 * drops large catalogs when crash diagnostics report recovery mode, and turns on log-only
 * StrictMode in debuggable builds. System memory callbacks are passed on to the playback engine,
 * content repository, home caches and Glide, each guarded on its own.
 */
package com.zalrevan.app

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.StrictMode

import com.bumptech.glide.Glide
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.HomeCacheStore
import com.zalrevan.app.data.HomeStartupSnapshot
import com.zalrevan.app.data.ServerDrivenHomeCacheStore
import com.zalrevan.app.ui.player.PlaybackEngine
import com.zalrevan.app.update.AppUpdates
import com.zalrevan.app.util.CrashDiagnostics
import com.zalrevan.app.util.ExitReasonDiagnostics
import com.zalrevan.app.util.PerformanceTrace

class ZalrevanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned first so code run below that reads instance finds it set; reading it before
        // onCreate throws UninitializedPropertyAccessException.
        instance = this
        AppUpdates.register(this)
        CrashDiagnostics.install(this)
        // Runs on its own named thread so reporting the previous exit never delays onCreate.
        Thread({ ExitReasonDiagnostics.reportPreviousExit(applicationContext) }, "zalrevan-exit-diagnostics").start()
        // In recovery mode, catalogs and metadata are freed before anything else can load them.
        if (CrashDiagnostics.isRecoveryMode(this)) {
            PerformanceTrace.event("startup_crash_recovery_mode")
            ContentRepository.releaseLargeCatalogs()
            ContentRepository.clearMetadataMemory()
        }
        // Only debuggable builds get these policies, and their penalty only logs.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .penaltyLog()
                    .build(),
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build(),
            )
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Each trim is wrapped separately, so one failure is logged and the remaining components
        // still trim.
        runCatching { PlaybackEngine.trimMemory(level) }
            .onFailure { err -> PerformanceTrace.error("trim_playback_failed", err) }
        runCatching { ContentRepository.trimMemory(level) }
            .onFailure { err -> PerformanceTrace.error("trim_catalog_failed", err) }
        // TRIM_MEMORY_BACKGROUND is 40, so MODERATE (60) and COMPLETE (80) also clear home
        // snapshots, while UI_HIDDEN (20) and running levels do not.
        if (level >= TRIM_MEMORY_BACKGROUND) {
            HomeStartupSnapshot.clear()
            runCatching { HomeCacheStore.clearMemory() }
                .onFailure { err -> PerformanceTrace.error("trim_home_snapshot_failed", err) }
            runCatching { ServerDrivenHomeCacheStore.clearMemory() }
                .onFailure { err -> PerformanceTrace.error("trim_server_home_snapshot_failed", err) }
        }
        runCatching { Glide.get(this).trimMemory(level) }
            .onFailure { err -> PerformanceTrace.error("trim_glide_failed", err) }
    }

    /**
     * Frees everything as if at TRIM_MEMORY_COMPLETE; any failure is swallowed without logging.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        runCatching { PlaybackEngine.trimMemory(TRIM_MEMORY_COMPLETE) }
        runCatching { ContentRepository.releaseLargeCatalogs() }
        runCatching { ContentRepository.clearMetadataMemory() }
        runCatching { HomeStartupSnapshot.clear() }
        runCatching { HomeCacheStore.clearMemory() }
        runCatching { ServerDrivenHomeCacheStore.clearMemory() }
        runCatching { Glide.get(this).clearMemory() }
    }

    companion object {
        /**
         * Volatile makes the write in onCreate visible to other threads that read instance.
         */
        @Volatile
        lateinit var instance: ZalrevanApplication
            private set
    }
}
