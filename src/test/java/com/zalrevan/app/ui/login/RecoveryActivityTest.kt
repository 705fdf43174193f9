/*
 * The password recovery job: the login screen's button opens the recovery screen, whose QR code
 * holds the recovery link (decoded back with ZXing), whose first button opens that link in a browser
 * and whose help button shows the support WhatsApp link as a QR; without a browser the link is
 * written on the screen instead.
 */
package com.zalrevan.app.ui.login

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zalrevan.app.R
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecoveryActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the recovery screen the way the login screen does. */
    private fun openFromLogin(): RecoveryActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.btnRecoverPassword).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(RecoveryActivity::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(RecoveryActivity::class.java, intent).setup().get()
    }

    private fun RecoveryActivity.button(label: String) = views(window.decorView).filterIsInstance<Button>().first { it.text.startsWith(label) }

    @Test
    fun theQrHoldsTheLinkTheButtonOpensItAndHelpShowsSupport() {
        val screen = openFromLogin()
        val bitmap = (views(screen.window.decorView).filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertEquals(RecoveryActivity.RECOVERY_URL, decoded)

        screen.button("Abrir recuperação").performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(RecoveryActivity.RECOVERY_URL, browser.dataString)

        screen.button("Preciso de ajuda").performClick()
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(help.isShowing)
        assertTrue(views(help.window!!.decorView).filterIsInstance<TextView>().any { it.text.startsWith("https://wa.me/15550000000?text=") })
    }

    @Test
    fun withoutABrowserTheLinkIsWrittenOnTheScreen() {
        val screen = openFromLogin()
        shadowOf(app).checkActivities(true)
        screen.button("Abrir recuperação").performClick()
        assertTrue(views(screen.window.decorView).filterIsInstance<TextView>().any { it.text.endsWith(RecoveryActivity.RECOVERY_URL) && it !is Button })
    }
}
