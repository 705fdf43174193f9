/*
 * The profile and logout jobs against the stand-ins: the profile shows the account and the trial
 * state the billing stand-in reports (unpaid, so no referral share), and logging out clears the
 * session on the app and on the Customer API and opens the login screen. Set to paid by the test
 * (the billing stand-in's test-only switch), an account sees the referral share, which shows the
 * stand-in's referral code and the app's link in the WhatsApp QR dialog; one it cannot fetch is said.
 */
package com.zalrevan.app.ui.profile

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.databinding.ActivityProfileBinding
import com.zalrevan.app.settle
import com.zalrevan.app.views
import com.zalrevan.app.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theProfileShowsTheTrialAndLogoutClearsBothSides() {
        stubs.Standins.start()
        val session = runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") }
        CustomerSessionStore(app).save(session)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val binding = ActivityProfileBinding.bind(profile.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        settle { binding.tvProfilePlan.text.toString() != profile.getString(R.string.profile_updating) }
        assertEquals("Ana Demo", binding.tvProfileUsername.text.toString())
        assertEquals(profile.getString(R.string.profile_trial), binding.tvProfilePlan.text.toString())
        assertEquals(View.GONE, binding.btnShare.visibility)

        binding.btnLogout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertNull(CustomerSessionStore(app).token())
        // The stand-in forgets the token once the fire-and-forget logout has gone through.
        settle { runCatching { runBlocking { CustomerApiGateway.subscription(session.token) } }.isFailure }
        assertTrue(runCatching { runBlocking { CustomerApiGateway.subscription(session.token) } }.isFailure)
    }

    @Test
    fun aPaidAccountSharesItsReferralLink() {
        stubs.Standins.start()
        stubs.TestPayments.setPaid("bruno@zalrevan.example", true)
        try {
            CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("bruno@zalrevan.example", "teste12345") })
            val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
            val binding = ActivityProfileBinding.bind(profile.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
            settle { binding.btnShare.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, binding.btnShare.visibility)
            binding.btnShare.performClick()
            settle { ShadowDialog.getLatestDialog()?.isShowing == true }
            val texts = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
            assertTrue(texts.any { Regex("Seu código: TD[A-F0-9]{12}").containsMatchIn(it) })
            assertTrue(texts.any { it.startsWith("https://wa.me/?text=") && it.contains("https%3A%2F%2Fapp.example%2Fr%2F_cliente_app%2F") })

            // A referral that cannot be fetched is said, and the button comes back.
            ShadowDialog.getLatestDialog().dismiss()
            stubs.Standins.offline(true)
            binding.btnShare.performClick()
            val failed = "Não foi possível carregar sua indicação. Tente novamente."
            settle { ShadowToast.getTextOfLatestToast() == failed && binding.btnShare.isEnabled }
            assertEquals(failed, ShadowToast.getTextOfLatestToast())
        } finally {
            stubs.Standins.offline(false)
            stubs.TestPayments.setPaid("bruno@zalrevan.example", false)
        }
    }
}
