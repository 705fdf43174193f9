/*
 * The sign-up job against the stand-ins. The login screen's "Criar conta" opens RegisterActivity,
 * and the test opens it with the intent that button started: the form goes to the Customer API, the
 * 6-digit code it sends (read from the stand-in) confirms the phone, the account exists and its
 * trial line signs in, and the home shell opens as a new task; a wrong code shows the app's message.
 */
package com.zalrevan.app.ui.login

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.SessionStore
import com.zalrevan.app.databinding.ActivityRegisterBinding
import com.zalrevan.app.settle
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandins() = stubs.Standins.start()

    /** Fills the form, sends it and waits for the code stage; returns the screen and the code the stand-in sent. */
    private fun register(email: String, phone: String): Triple<RegisterActivity, ActivityRegisterBinding, String> {
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<View>(R.id.btnCreateAccount).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(RegisterActivity::class.java.name, opened?.component?.className)
        val screen = Robolectric.buildActivity(RegisterActivity::class.java, opened).setup().get()
        val binding = ActivityRegisterBinding.bind(screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        binding.etName.setText("Carla Teste")
        binding.etPhone.setText(phone)
        binding.etEmail.setText(email)
        binding.etPassword.setText("senha12345")
        binding.etPasswordConfirm.setText("senha12345")
        binding.btnRegister.performClick()
        settle { binding.verificationFields.visibility == View.VISIBLE && binding.btnVerify.isEnabled }
        return Triple(screen, binding, stubs.Standins.lastCode(email)!!)
    }

    @Test
    fun theRightCodeCreatesTheAccountAndOpensTheHomeShell() {
        val (screen, binding, code) = register("carla@zalrevan.example", "11 91234-5678")
        binding.etCode.setText(code)
        binding.btnVerify.performClick()
        settle { screen.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next!!.flags)
        val account = runBlocking { CustomerApiGateway.login("carla@zalrevan.example", "senha12345") }
        assertEquals("Carla Teste", account.customer?.name)
        // The trial line the stand-in handed out is the one saved on the device.
        assertEquals(runBlocking { CustomerApiGateway.access(account.token) }, SessionStore(app).restore())
    }

    @Test
    fun aWrongCodeShowsTheMessageAndStays() {
        val (screen, binding, code) = register("davi@zalrevan.example", "11 97654-3210")
        binding.etCode.setText(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        binding.btnVerify.performClick()
        settle { binding.btnVerify.isEnabled }
        assertEquals("Código inválido. Confira e tente novamente.", binding.tvStatus.text.toString())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(!screen.isFinishing)
    }
}
