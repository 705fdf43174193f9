/*
 * Trial notices while the app is open: with a signed-in customer the home shell asks the billing
 * stand-in for the subscription, shows its notice (welcome, screen 0, for a trial just started) in
 * the Darkzinho dialog and acknowledges it, so the stand-in stops sending it and the shell does not
 * show it again when it resumes.
 */
package com.zalrevan.app.ui.trial

import android.os.SystemClock
import android.webkit.WebView
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalrevan.app.MainActivity
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import com.zalrevan.app.views
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrialLifecycleTest {
    @Test
    fun theShellShowsTheTrialNoticeOnceAndAcknowledgesIt() {
        stubs.Standins.start()
        // What the manifest's WorkManager initializer does on a device (Robolectric installs no providers).
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        val session = runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") }
        CustomerSessionStore(RuntimeEnvironment.getApplication()).save(session)
        val notice = { runBlocking { CustomerApiGateway.subscription(session.token) }.lifecycle?.has("notice") == true }
        assertTrue(notice())
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = { ShadowDialog.getShownDialogs().flatMap { views(it.window!!.decorView) }.filterIsInstance<WebView>() }
        settle { page().isNotEmpty() }
        val web = page().single()
        // The bundled page has loaded: the dialog draws the notice's screen on it.
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("draw({\"screen\":0,"))
        settle { !notice() }
        assertFalse(notice())

        (shadowOf(web).getJavascriptInterface("DarkActions") as DarkzinhoDialog.Bridge).perform("close")
        shell.pause().resume()
        val end = SystemClock.uptimeMillis() + 2_000
        settle { SystemClock.uptimeMillis() >= end }
        assertEquals(1, page().size)
    }
}
