/*
 * Renders a link with TvCompanionDialog.qr and decodes the bitmap with ZXing to compare it with
 * the input.
 */
package com.zalrevan.app.util

import android.app.Application
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The QR code a phone scans to continue a payment, a referral or a support chat. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TvCompanionDialogTest {
    @Test
    fun theQrCodeReadsBackAsTheExactLinkAndEmptyTextGivesNone() {
        // Percent escapes and a query string must come back character for character.
        val url = "https://wa.me/15550000000?text=Ol%C3%A1%21%20Preciso%20de%20ajuda"
        val bitmap = TvCompanionDialog.qr(url)!!
        // The bitmap's ARGB pixels feed ZXing's RGB luminance source, so a real QR reader decodes
        // the image.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        // Empty text gives no bitmap at all.
        assertNull(TvCompanionDialog.qr(""))
    }
}
