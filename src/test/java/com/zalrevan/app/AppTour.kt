/*
 * The program's start as the README runs it (`mvn -B verify -Dtest=AppTour -Dsurefire.failIfNoSpecifiedTests=false`
 * with -Dtour.login=... -Dtour.password=...): the stand-ins of stubs/ start, the launcher activity
 * (SplashActivity, as the manifest declares it) opens under Robolectric, and every screen the app
 * starts after it is opened in turn and its visible texts are printed. On the login screen the given
 * identifier and password are typed and the button pressed, as a user would. The tour ends when no
 * new screen has opened for 8 s of real time (60 s at most). Not a test: surefire runs it by name only.
 */
package com.zalrevan.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalrevan.app.databinding.ActivityLoginBinding
import com.zalrevan.app.ui.login.LoginActivity
import com.zalrevan.app.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTour {
    @Test
    fun tour() {
        stubs.Standins.start()
        mp3Decoder() // the host's decoder for the stand-ins' live audio, as a device has one
        // Robolectric starts no content provider: WorkManager starts here, as the manifest's InitializationProvider would.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        var screen: Activity = open(Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java))
        val started = System.currentTimeMillis()
        var lastChange = started
        while (System.currentTimeMillis() - lastChange < 8_000 && System.currentTimeMillis() - started < 60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: continue
            if (next.component == null) { println("== hands over to the system: $next"); continue }
            screen = open(next)
            lastChange = System.currentTimeMillis()
        }
        println("== resting on ${screen.javaClass.simpleName}")
    }

    private fun open(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).distinct().forEach { println("   $it") }
        val login = System.getProperty("tour.login")
        if (activity is LoginActivity && !login.isNullOrBlank()) {
            val binding = ActivityLoginBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
            binding.etUsername.setText(login)
            binding.etPassword.setText(System.getProperty("tour.password").orEmpty())
            println("   (types $login and presses ${binding.btnLogin.text})")
            binding.btnLogin.performClick()
        }
        return activity
    }

    /** The texts of the shown TextViews (buttons and fields included), in layout order. */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
