/*
 * Support on the TV: the home shell's "Suporte" button opens the QR dialog of the support WhatsApp
 * (its QR code and the number beside it), and "Preciso de ajuda" on the password recovery screen
 * shows the WhatsApp link carrying the typed message (SupportContact with a message), beside its
 * QR code, for the phone to open.
 */
package com.zalrevan.app.ui.support

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.login.RecoveryActivity
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TvSupportDialogTest {
    private fun shownTexts() = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun theShellsSupportButtonShowsTheWhatsAppQr() {
        signInProviderLine()
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shell.findViewById<android.view.View>(R.id.btnSupport).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull((dialog.window!!.decorView.findViewWithTag<ImageView>("support_qr").drawable as BitmapDrawable).bitmap)
        assertTrue(shell.getString(R.string.support_phone) in shownTexts())
    }

    @Test
    fun recoveryHelpShowsTheWhatsAppLinkWithTheMessage() {
        val screen = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        views(screen.window.decorView).filterIsInstance<Button>().first { it.text == "Preciso de ajuda" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val link = shownTexts().first { it.startsWith(SupportChannelDialog.WHATSAPP_URL) }
        assertEquals("Olá! Preciso de ajuda para recuperar minha senha da Lumen Play.", Uri.parse(link).getQueryParameter("text"))
    }
}
