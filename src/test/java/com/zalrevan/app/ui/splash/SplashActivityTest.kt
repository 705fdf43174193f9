/*
 * The program's start: with no saved login the splash opens the login screen; with a customer
 * session saved by an earlier login it asks the Customer API stand-in for the account's access and
 * opens the home shell. Either way the opening clip (the raw WAV placeholder) plays to its end, so
 * the splash never takes its logo fallback.
 */
package com.zalrevan.app.ui.splash

import android.os.Looper
import android.view.View
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the splash until it starts the next screen (20 s of real time at most), its clip played. */
    private fun nextScreen(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            assertEquals(View.GONE, splash.findViewById<View>(R.id.ivOpeningFallbackLogo).visibility)
            shadowOf(app).nextStartedActivity?.let { return it.component?.className }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun noSavedLoginOpensTheLoginScreen() {
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    @Test
    fun aSavedLoginIsRestoredAndOpensTheHomeShell() {
        stubs.Standins.start()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        assertEquals(MainActivity::class.java.name, nextScreen())
    }
}
