/*
 * App update through AppUpdates as ZalrevanApplication registers it, against the update site's
 * stand-in. The class runs in a Robolectric sandbox of its own (its own instrumentedPackages), a
 * fresh process for the per-process update gate. On the first resume the stand-in's manifest
 * (version 262, the running one) is refused and nothing is downloaded; once the site publishes 263
 * and the app comes back from the background, the download is enqueued. The test then plays the
 * host: DownloadManager (fetches the APK from the stand-in and reports it complete) and the package
 * parser (the archive is com.zalrevan.tv 263, signed like the installed app). The finished download
 * is checked and offered, and "Instalar atualização" opens the installer on the APK through the
 * "<application id>.updates" FileProvider.
 */
package com.zalrevan.app.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrevan.app.settle
import com.zalrevan.app.ui.login.RecoveryActivity
import com.zalrevan.app.views
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalrevan.app.update.freshprocess"], shadows = [AppUpdatesTest.QueuedDownloads::class])
class AppUpdatesTest {
    /** The host's DownloadManager reports a download it has just queued as pending (Robolectric's, as 0: no row). */
    @Implements(DownloadManager::class)
    class QueuedDownloads : ShadowDownloadManager() {
        @Implementation
        override fun enqueue(request: DownloadManager.Request): Long =
            super.enqueue(request).also { Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).status = DownloadManager.STATUS_PENDING }
    }

    @After
    fun withdraw() = stubs.Standins.publishUpdate(0, null, null)

    @Test
    fun onlyANewerReleaseIsDownloadedCheckedAndOfferedForInstall() {
        stubs.Standins.start()
        val app = RuntimeEnvironment.getApplication()
        val state = app.getSharedPreferences("app_updates_v1", Context.MODE_PRIVATE)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val screen = Robolectric.buildActivity(RecoveryActivity::class.java).setup()
        settle { state.contains("checked") }
        assertEquals(0, downloads.requestCount)

        stubs.Standins.publishUpdate(263, "4.1.67-TV", "APK 263".toByteArray())
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.start().resume()
        settle { state.contains("download_id") }
        val id = state.getLong("download_id", -1)
        val request = shadowOf(downloads.getRequest(id))
        val apk = File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(URL(request.uri.toString()).readBytes()) }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        val signer = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature("0a1b2c"))) }
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        packages.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = "com.zalrevan.tv"; longVersionCode = 263; signingInfo = signer })
        packages.setCanRequestPackageInstalls(true)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(views(offer.window!!.decorView).any { (it as? TextView)?.text == "Atualização disponível • 4.1.67-TV" })

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { shadowOf(screen.get()).peekNextStartedActivity() != null }
        val installer = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("com.zalrevan.tv.updates", installer.data!!.authority)
    }
}
