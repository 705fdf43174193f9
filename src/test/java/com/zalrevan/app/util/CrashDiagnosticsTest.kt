/*
 * Crash-loop detection through the handler ZalrevanApplication installs: one early crash is not a
 * loop, a second within 30 minutes puts the app in recovery mode, and the next start then frees the
 * large catalogues (the full catalogue loaded from the stand-in leaves memory); once the home shell
 * has loaded its home, recovery mode ends. Own sandbox
 * (instrumentedPackages), so the handler installed is this test's; each crash ends its process, so
 * the per-process "crash being handled" flag is cleared before the next one, as a new process has it.
 */
package com.zalrevan.app.util

import com.zalrevan.app.MainActivity
import com.zalrevan.app.ZalrevanApplication
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalrevan.app.sandbox.crash"])
class CrashDiagnosticsTest {
    @Test
    fun twoEarlyCrashesPutTheNextStartInRecoveryModeWhichFreesTheCataloguesUntilTheHomeLoads() {
        signInProviderLine()
        val app = RuntimeEnvironment.getApplication() as ZalrevanApplication
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()!!
        val handling = CrashDiagnostics::class.java.getDeclaredField("handlingCrash").apply { isAccessible = true }.get(null) as AtomicBoolean
        val recovery = (1..2).map {
            handling.set(false)
            crashHandler.uncaughtException(Thread.currentThread(), IllegalStateException("falha ao abrir https://backend.example/x"))
            CrashDiagnostics.isRecoveryMode(app)
        }
        assertEquals(listOf(false, true), recovery)
        assertTrue(CrashDiagnostics.lastCrashSummary(app)!!.contains("message=falha ao abrir <url>"))

        runBlocking { ContentRepository().getAllMovies() }
        assertTrue(ContentRepository().peekSearchPreview().isNotEmpty())
        app.onCreate()
        assertTrue(ContentRepository().peekSearchPreview().isEmpty())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle { !CrashDiagnostics.isRecoveryMode(app) }
        assertFalse(CrashDiagnostics.isRecoveryMode(app))
    }
}
