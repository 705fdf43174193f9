/*
 * The login job through the app's own classes against the stand-ins of stubs/: the phone/e-mail and
 * password go to the Customer API, the access it hands out is checked against the provider, and the
 * home shell opens; a wrong password shows the app's message and the screen stays.
 */
package com.zalrevan.app.ui.login

import android.os.Looper
import android.view.ViewGroup
import com.zalrevan.app.MainActivity
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.databinding.ActivityLoginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun startStandins() = stubs.Standins.start()

    private fun logIn(identifier: String, password: String): Pair<LoginActivity, ActivityLoginBinding> {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val binding = ActivityLoginBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        binding.etUsername.setText(identifier)
        binding.etPassword.setText(password)
        binding.btnLogin.performClick()
        val deadline = System.currentTimeMillis() + 20_000
        // The calls run on Dispatchers.IO against the stand-ins; the main looper is idled meanwhile.
        while (System.currentTimeMillis() < deadline && !activity.isFinishing && !binding.tvError.isShown) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return activity to binding
    }

    @Test
    fun theRightPasswordOpensTheHomeShell() {
        val (activity, _) = logIn("ana@zalrevan.example", "demo12345")
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertTrue(activity.isFinishing)
        assertTrue(CustomerSessionStore(activity).token() != null)
    }

    @Test
    fun aWrongPasswordShowsTheMessageAndStays() {
        val (activity, binding) = logIn("ana@zalrevan.example", "errada123")
        assertEquals("Celular/e-mail ou senha incorretos.", binding.tvError.text.toString())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(!activity.isFinishing)
    }
}
