/*
 * Keeps the installed app current by fetching a small JSON update manifest, downloading the APK
 * through DownloadManager on unmetered networks, verifying it, and offering installation in a
 * dialog. Activity lifecycle callbacks track which activity is resumed and whether the app has
 * gone to the background, and the opening gate decides when a resume should start a manifest
 * check. The manifest, the download id and the snooze deadline are stored in SharedPreferences, so
 * progress survives process death and each step restarts from that state. `register` must run
 * before any callback or `downloadCompleted` can do anything.
 */
package com.zalrevan.app.update

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Runs as a process-wide singleton. Lifecycle callbacks arrive on the main thread, and the scope
 * uses Dispatchers.Main.immediate, so the mutable fields below are only touched from the main
 * thread.
 */
object AppUpdates : Application.ActivityLifecycleCallbacks {

    /**
     * Counts activities that have started but not yet stopped, and is floored at zero on stop so
     * an unbalanced stop cannot make it negative.
     */
    private var startedActivities = 0
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope. Main.immediate runs code
     * up to the first suspension synchronously, so flags are set before the caller returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * These timeouts bound only the manifest fetch, because the APK itself is downloaded by
     * DownloadManager.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Assigned by register; every prefs and manager access depends on it.
     */
    private lateinit var app: Application
    /**
     * Held weakly so the object does not keep a destroyed activity alive; it is cleared in
     * onActivityDestroyed.
     */
    private var activity: WeakReference<Activity>? = null
    /**
     * True only between resume and pause of the tracked activity; inspectDownload refuses to show
     * anything while it is false.
     */
    private var foreground = false
    /**
     * Prevents overlapping manifest fetches and is always reset in check's finally block.
     */
    private var checking = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set when the user is sent to the unknown-sources settings, so the next qualifying resume
     * retries the install.
     */
    private var installAfterPermission = false
    private val openingGate = OpeningUpdateGate()

    /**
     * Keeps inspectDownload from starting a second verification while one is running.
     */
    private var checkingDownload = false
    /**
     * Holds the install offer; while it is showing, inspectDownload returns early so the dialog is
     * not duplicated.
     */
    private var dialog: AlertDialog? = null

    /**
     * Posted 700 ms after the last stop and removed by any start in that window. Quick switches
     * between activities therefore never count as backgrounding, and the counter is checked again
     * when the runnable fires.
     */
    private val background = Runnable {
        if (startedActivities == 0) openingGate.enteredBackground()
    }

    /**
     * Looked up again on each access, which needs app to be initialized.
     */
    private val prefs get() = app.getSharedPreferences("app_updates_v1", Context.MODE_PRIVATE)
    private val manager get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    fun register(application: Application) {
        app = application
        application.registerActivityLifecycleCallbacks(this)
        // DownloadManager announces every finished download; downloadCompleted keeps only ours.
        ContextCompat.registerReceiver(application, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) =
                downloadCompleted(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
        }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        main.removeCallbacks(background)
    }

    override fun onActivityResumed(activity: Activity) {
        // Splash and player screens are ignored: they do not become the dialog host, do not set
        // foreground and never trigger checks.
        if (activity.javaClass.simpleName in listOf("SplashActivity", "PlayerActivity")) return
        this.activity = WeakReference(activity)
        foreground = true
        if (installAfterPermission) {
            installAfterPermission = false
            // Below API 26 there is no per-app install permission. From 26 on, the install is
            // retried only if the user actually granted it.
            if (Build.VERSION.SDK_INT < 26 || activity.packageManager.canRequestPackageInstalls()) {
                install(activity)
            }
        }
        // Any finished download is offered on every resume. A network check happens only when the
        // gate allows it.
        inspectDownload()
        if (openingGate.consume()) check()
    }

    override fun onActivityPaused(activity: Activity) {
        // Only pausing the tracked activity clears foreground; pausing some other activity does
        // not.
        if (this.activity?.get() === activity) foreground = false
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
        // Stops caused by configuration changes do not schedule the background runnable.
        if (startedActivities == 0 && !activity.isChangingConfigurations) {
            main.postDelayed(background, 700)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity?.get() === activity) {
            // Dismissing here keeps the dialog from outliving its window's activity.
            dialog?.dismiss()
            dialog = null
            this.activity = null
        }
    }

    private fun currentVersion(): Long = app.packageManager.getPackageInfo(app.packageName, 0).version()

    @Suppress("DEPRECATION")
    private fun PackageInfo.version(): Long =
        if (Build.VERSION.SDK_INT >= 28) longVersionCode else versionCode.toLong()

    private fun check() {
        if (checking || "https://updates.example/zalrevan-updates/tv.json".isBlank()) return
        // The attempt time is recorded before any network I/O, whereas "checked" is written only
        // after a response has been parsed.
        prefs.edit().putLong("attempted", System.currentTimeMillis()).apply()
        checking = true
        scope.launch {
            try {
                // A non-2xx response, a missing body or an oversized body produces null, which
                // ends the coroutine quietly; finally still clears checking.
                val body = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("https://updates.example/zalrevan-updates/tv.json")
                            .header("Cache-Control", "no-cache")
                            .build()
                    ).execute().use { response ->
                        if (!response.isSuccessful) return@use null
                        val source = response.body ?: return@use null
                        // A declared length over 64 KiB is rejected at once. An unknown length is
                        // reported as -1 and passes this test, so readBytesLimited enforces the
                        // limit while streaming.
                        if (source.contentLength() > 64 * 1024) return@use null
                        source.byteStream().use { it.readBytesLimited(64 * 1024) }?.toString(Charsets.UTF_8)
                    }
                } ?: return@launch
                // A null result is treated as "no usable update", and obsolete stored state is
                // cleaned up.
                val manifest = UpdateManifest.parse(
                    body, app.packageName, currentVersion(), Build.VERSION.SDK_INT
                )
                prefs.edit().putLong("checked", System.currentTimeMillis()).apply()
                if (manifest == null) {
                    cleanupObsolete()
                    return@launch
                }
                val old = stored()
                // A manifest with a different version or hash replaces the stored one. The old
                // download is removed and its id cleared, and the snooze is cleared so the new
                // version is offered promptly. The same version and hash keep both the download
                // and the snooze.
                if (old == null || old.versionCode != manifest.versionCode || old.sha256 != manifest.sha256) {
                    prefs.getLong("download_id", -1L).takeIf { it >= 0 }?.let { manager.remove(it) }
                    prefs.edit()
                        .putString("manifest", body)
                        .remove("download_id")
                        .remove("dismiss_until")
                        .apply()
                }
                // A download is enqueued only when no id is stored. Failed or corrupt downloads
                // clear their id elsewhere, so the next check enqueues a new one.
                if (prefs.getLong("download_id", -1L) < 0) startDownload(manifest)
                inspectDownload()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that the catch-all below does not swallow it.
                throw error
            } catch (_: Exception) {
                // Benign background reconcile failure; next run restarts from durable state.
            } finally {
                checking = false
            }
        }
    }

    /**
     * Returns null once the total would exceed the limit. With a 65536-byte limit, eight full
     * 8192-byte reads fill it exactly and are accepted, but one more byte returns null.
     */
    private fun InputStream.readBytesLimited(limit: Int): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) return output.toByteArray()
            if (output.size() + read > limit) return null
            output.write(buffer, 0, read)
        }
    }

    private fun stored(): UpdateManifest? {
        // The stored JSON is parsed again on every call against the current installed version and
        // SDK, rather than being cached.
        val json = prefs.getString("manifest", null) ?: return null
        return UpdateManifest.parse(json, app.packageName, currentVersion(), Build.VERSION.SDK_INT)
    }

    private fun file(manifest: UpdateManifest): File =
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/${manifest.versionCode}-${manifest.sha256.take(12)}.apk")

    private fun startDownload(manifest: UpdateManifest) {
        val destination = file(manifest)
        destination.parentFile?.mkdirs()
        // Any file already at the path is deleted so the download writes a fresh copy.
        if (destination.exists()) destination.delete()
        val request = DownloadManager.Request(Uri.parse(manifest.apkUrl))
            .setTitle("TV Dark • atualização ${manifest.versionName}")
            .setDescription("Download automático por Wi-Fi. Confirme a instalação quando estiver pronto.")
            .setMimeType("application/vnd.android.package-archive")
            .setAllowedOverMetered(false)
            .setAllowedOverRoaming(false)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "updates/${destination.name}")
        val id = manager.enqueue(request)
        // The id is persisted so the download can be found again after the process restarts.
        prefs.edit().putLong("download_id", id).apply()
        activity?.get()?.let {
            Toast.makeText(it, "Atualização disponível. Download automático por Wi-Fi.", Toast.LENGTH_LONG).show()
        }
    }

    fun downloadCompleted(id: Long) {
        // Ignores ids other than the stored one, and does nothing before register has run.
        if (::app.isInitialized && id == prefs.getLong("download_id", -1L)) inspectDownload()
    }

    private fun inspectDownload() {
        // Needs a resumed tracked activity, no running verification and no visible dialog.
        if (checkingDownload || !foreground || dialog?.isShowing == true) return
        val manifest = stored() ?: return
        val id = prefs.getLong("download_id", -1L)
        if (id < 0) return
        // 0 stands for "no row or no cursor". A query that throws aborts quietly until the next
        // attempt.
        val status = try {
            manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val column = DownloadManager.COLUMN_STATUS
                    cursor.getInt(cursor.getColumnIndexOrThrow(column))
                } else 0
            } ?: 0
        } catch (_: Exception) {
            return
        }
        if (status == DownloadManager.STATUS_FAILED || status == 0) {
            // Failed or missing downloads: clear the queue handle but keep
            // the persisted manifest for the next automatic attempt.
            manager.remove(id)
            // Removing "checked" along with the id leaves the stored manifest intact for a later
            // attempt.
            prefs.edit().remove("download_id").remove("checked").apply()
            return
        }
        // Pending, running and paused downloads are left alone until a later resume or completion
        // call.
        if (status != DownloadManager.STATUS_SUCCESSFUL) return
        // Nothing is offered while the snooze deadline lies in the future.
        if (System.currentTimeMillis() < prefs.getLong("dismiss_until", 0L)) return
        checkingDownload = true
        scope.launch {
                try {
                    // Hashing a large APK runs on the IO dispatcher. On failure the file and id
                    // are discarded, so the next check downloads the same manifest again.
                    val ok = withContext(Dispatchers.IO) { verify(file(manifest), manifest) }
                    if (!ok) {
                        manager.remove(id)
                        file(manifest).delete()
                        prefs.edit().remove("download_id").putLong("checked", System.currentTimeMillis()).apply()
                        return@launch
                    }
                    // Verification suspends, so the host is checked again afterwards. If it is
                    // gone or in the background, no dialog appears and a later resume retries.
                    val target = activity?.get()?.takeIf { !it.isFinishing && !it.isDestroyed && foreground }
                        ?: return@launch
                    dialog = MaterialAlertDialogBuilder(target)
                        .setTitle("Atualização disponível • ${manifest.versionName}")
                        .setMessage("O download foi concluído.\n\n${manifest.notes.take(1200)}")
                        .setPositiveButton("Instalar atualização") { _, _ -> install(target) }
                        .setNegativeButton("Mais tarde") { _, _ ->
                            prefs.edit().putLong("dismiss_until", System.currentTimeMillis() + 24 * 60 * 60 * 1000L).apply()
                        }
                        .setOnCancelListener {
                            prefs.edit().putLong("dismiss_until", System.currentTimeMillis() + 24 * 60 * 60 * 1000L).apply()
                        }
                        .create()
                    // Clearing the field on dismiss lets inspectDownload show the offer again
                    // later.
                    dialog?.setOnDismissListener { dialog = null }
                    dialog?.show()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Benign background reconcile failure; next run restarts from durable state.
                } finally {
                    checkingDownload = false
                }
            }
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.signatures(): Set<String> {
        // Returns the lowercase hex SHA-256 of each signer certificate's encoded bytes. Missing
        // signing data yields an empty set.
        val collected = if (Build.VERSION.SDK_INT >= 28) {
            signingInfo?.apkContentsSigners
        } else {
            signatures
        }.orEmpty()
        return collected.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet()
    }

    @Suppress("DEPRECATION")
    private fun verify(file: File, manifest: UpdateManifest): Boolean {
        return runCatching {
            // Checking the size first avoids hashing a file of the wrong length. These early
            // returns leave verify itself, and any exception becomes false.
            if (!file.isFile || file.length() != manifest.sizeBytes) return false
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // hex() produces lowercase digits and the comparison is exact, so the manifest hash
            // must also be lowercase hex.
            if (hex(digest.digest()) != manifest.sha256) return false
            val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            // An archive the package manager cannot parse fails verification.
            val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
            val current = app.packageManager.getPackageInfo(app.packageName, flags)
            // The final decision passes package names, versions and both signer sets to
            // UpdateIdentity.accepts.
            UpdateIdentity.accepts(
                app.packageName, current.version(), manifest.versionCode,
                archive.packageName, archive.version(),
                current.signatures(), archive.signatures()
            )
        }.getOrDefault(false)
    }

    private fun install(activity: Activity) {
        val manifest = stored() ?: return
        scope.launch {
                // The file is verified again at install time instead of relying on the check done
                // when the offer was shown.
                val verified = withContext(Dispatchers.IO) { verify(file(manifest), manifest) }
                if (!verified) {
                    Toast.makeText(activity, "Não foi possível validar a atualização.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                if (activity.isFinishing || activity.isDestroyed) return@launch
                // On API 26+ without install permission, the user is sent to settings instead.
                // installAfterPermission then lets onActivityResumed install directly on return.
                if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("Permitir atualização")
                        .setMessage("Autorize o TV Dark a instalar atualizações. Depois, o Android pedirá sua confirmação para instalar o APK.")
                        .setPositiveButton("Abrir configurações") { _, _ ->
                            runCatching {
                                // The one-hour snooze, 3,600,000 ms, keeps the regular offer from
                                // reappearing while the user is in settings.
                                installAfterPermission = true
                                prefs.edit()
                                    .putLong("dismiss_until", System.currentTimeMillis() + 60 * 60 * 1000L)
                                    .apply()
                                activity.startActivity(
                                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:${app.packageName}"))
                                )
                            }
                        }
                        .setNegativeButton("Cancelar") { _, _ ->
                            prefs.edit().putLong("dismiss_until", System.currentTimeMillis() + 24 * 60 * 60 * 1000L).apply()
                        }
                    .show()
                    return@launch
                }
                // The file is exposed through the FileProvider authority "<package>.updates", and
                // the read grant lets the system installer open this app-private file.
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(
                        FileProvider.getUriForFile(activity, "${app.packageName}.updates", file(manifest)),
                        "application/vnd.android.package-archive"
                    )
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If no activity can handle the intent, a toast reports it instead of crashing.
                runCatching { activity.startActivity(intent) }.onFailure {
                    Toast.makeText(
                        activity,
                        "O aparelho não disponibilizou o instalador de APKs.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // Postpone the offer for an hour; the verified APK stays
                // available if installation is cancelled or fails.
                prefs.edit()
                    .putLong("dismiss_until", System.currentTimeMillis() + 60 * 60 * 1000L)
                    .apply()
            }
    }

    private fun cleanupObsolete() {
        val json = prefs.getString("manifest", null) ?: return
        // If the stored versionCode cannot be read, it defaults to Long.MAX_VALUE so nothing is
        // deleted. A stored version of 41 with 42 installed triggers cleanup.
        val remoteVersion = runCatching { JSONObject(json).getLong("versionCode") }.getOrDefault(Long.MAX_VALUE)
        if (remoteVersion <= currentVersion()) {
            prefs.getLong("download_id", -1).takeIf { it >= 0 }?.let { manager.remove(it) }
            // Deletes every APK in the updates folder, not only the one belonging to the stored
            // manifest.
            File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")
                .listFiles()?.filter { it.extension == "apk" }?.forEach { it.delete() }
            prefs.edit().remove("manifest").remove("download_id").apply()
        }
    }

    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so a 32-byte SHA-256
     * becomes 64 characters.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
