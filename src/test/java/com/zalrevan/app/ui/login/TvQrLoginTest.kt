/*
 * The TV QR login job against the stand-ins: the login screen's QR button opens the dialog with the
 * pairing code the QR site created, the 5-second polling sees the approval made on the stand-in (as
 * the phone would after scanning) and the home shell opens; closing the dialog drops the pairing;
 * "Gerar novo QR Code" drops the old pairing and shows a new code, whose approval opens the home shell.
 */
package com.zalrevan.app.ui.login

import android.widget.TextView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TvQrLoginTest {
    @Before
    fun startStandins() = stubs.Standins.start()

    /** Opens the QR dialog from the login screen and returns the screen and the code it shows. */
    private fun openQr(): Pair<LoginActivity, String> {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.btnQrLogin).performClick()
        return login to shownCode()
    }

    /** The code the latest QR dialog shows, once it shows one. */
    private fun shownCode(): String {
        val status = { views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() } }
        var code: String? = null
        settle { code = status().firstNotNullOfOrNull { Regex("código (\\w+)").find(it)?.groupValues?.get(1) }; code != null }
        return code!!
    }

    @Test
    fun theApprovalOnThePhoneOpensTheHomeShell() {
        val (login, code) = openQr()
        assertEquals(code, stubs.Standins.approveTvLogin(code, "ana@zalrevan.example"))
        settle { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
        assertNotNull(CustomerSessionStore(login).token())
    }

    @Test
    fun aNewQrCodeReplacesTheOldPairingAndItsApprovalOpensTheHomeShell() {
        val (login, old) = openQr()
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { (it as? TextView)?.text?.toString() == "Gerar novo QR Code" }.performClick()
        val code = shownCode()
        assertNotEquals(old, code)
        settle { !stubs.Standins.tvLoginPending(old) }
        assertFalse(stubs.Standins.tvLoginPending(old))
        assertEquals(code, stubs.Standins.approveTvLogin(code, "ana@zalrevan.example"))
        settle { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
    }

    @Test
    fun closingTheDialogCancelsThePairing() {
        val (login, code) = openQr()
        ShadowDialog.getLatestDialog().dismiss()
        settle { !stubs.Standins.tvLoginPending(code) }
        assertFalse(stubs.Standins.tvLoginPending(code))
        assertTrue(!login.isFinishing)
    }
}
