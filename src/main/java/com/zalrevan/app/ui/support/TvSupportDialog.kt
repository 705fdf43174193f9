/*
 * Builds a TV support popup with a QR code beside three lines of text and a close button below.
 * qrBitmap encodes the fixed support link into a black-and-white bitmap. show builds the view tree
 * in code and calls qrBitmap along the way. The window is styled and sized only after the dialog
 * is shown. Focus moves to the close button when the dialog appears. When it closes, focus goes
 * back to the caller's view if that view is still visible.
 */
package com.zalrevan.app.ui.support

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zalrevan.app.R
import com.zalrevan.app.util.TvCardFocus

object TvSupportDialog {
    const val WHATSAPP_URL = "https://wa.me/15550000000"

    @Throws(WriterException::class)
    fun qrBitmap(): Bitmap {
        // This is the requested side in pixels. QRCodeWriter may return a larger matrix when the
        // code needs more room, so the code below reads matrix.width and matrix.height instead of
        // size.
        val size = 528
        val matrix = QRCodeWriter().encode(
            WHATSAPP_URL,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.MARGIN to 4,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            ),
        )
        // Pixels are stored row-major. For a 528-wide matrix, index 1000 maps to x = 1000 % 528 =
        // 472 and y = 1000 / 528 = 1.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix[index % matrix.width, index / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    @Throws(WriterException::class)
    fun show(activity: Activity, returnFocus: View): AppCompatDialog {
        // Converts dp to pixels with truncation. At density 2.0, dp(28) is 56, and at density 1.5,
        // dp(1) is 1.
        fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
        val purple = ContextCompat.getColor(activity, R.color.cinema_lilac)
        val dialog = AppCompatDialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(26), dp(28), dp(24))
            background = GradientDrawable().apply {
                setColor(Color.rgb(22, 16, 34))
                cornerRadius = dp(20).toFloat()
                setStroke(dp(1), purple)
            }
        }
        val body = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        body.addView(
            ImageView(activity).apply {
                tag = "support_qr"
                // The QR is regenerated on every show call. A WriterException escapes show before
                // the dialog is displayed.
                setImageBitmap(qrBitmap())
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.WHITE)
                contentDescription = activity.getString(R.string.support_qr_description)
                isFocusable = false
            },
            LinearLayout.LayoutParams(dp(220), dp(220)),
        )

        val copy = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), 0, 0, 0)
        }
        // Appends one TextView to copy, with topMargin given in dp. The three calls below fix the
        // stacking order: title, instructions, phone.
        fun text(resId: Int, size: Float, color: Int, bold: Boolean, topMargin: Int) {
            copy.addView(
                TextView(activity).apply {
                    setText(resId)
                    textSize = size
                    setTextColor(color)
                    if (bold) setTypeface(typeface, Typeface.BOLD)
                    isFocusable = false
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { this.topMargin = dp(topMargin) },
            )
        }
        text(R.string.support_title, 26f, Color.WHITE, true, 0)
        text(R.string.support_instructions, 18f, Color.rgb(211, 204, 224), false, 14)
        text(R.string.support_phone, 20f, purple, true, 18)
        // Zero width with weight 1 gives the text column whatever width remains beside the fixed
        // 220dp image.
        body.addView(copy, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val close = AppCompatButton(activity).apply {
            tag = "support_close"
            setText(R.string.support_close)
            textSize = 18f
            isAllCaps = false
            setTextColor(Color.WHITE)
            setBackgroundResource(R.drawable.tv_player_control)
            // Clearing the tint keeps the drawable's own colours instead of the AppCompat button
            // tint.
            supportBackgroundTintList = null
            TvCardFocus.install(this)
            setOnClickListener { dialog.dismiss() }
        }
        root.addView(
            close,
            LinearLayout.LayoutParams(dp(240), dp(56)).apply {
                topMargin = dp(22)
                gravity = Gravity.END
            },
        )
        dialog.setContentView(root)
        dialog.setCancelable(true)
        // Back still cancels the dialog, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false)
        // Focus is returned only if the activity is alive and returnFocus is still on screen. A
        // dismissal during teardown does nothing.
        dialog.setOnDismissListener {
            if (!activity.isFinishing && !activity.isDestroyed && returnFocus.isShown) {
                returnFocus.requestFocus()
            }
        }
        // The image and text views have focus turned off, so the close button is the only place
        // D-pad focus can start.
        dialog.setOnShowListener { close.requestFocus() }
        dialog.show()
        // The transparent window background lets the root's rounded corners and border show. Width
        // is capped at 700dp, with 32dp kept free on each side of narrow screens. On a 960-pixel
        // screen at density 1, min(700, 896) = 700.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.75f)
            val width = minOf(dp(700), activity.resources.displayMetrics.widthPixels - dp(64))
            setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        // The dialog is returned so the caller can keep or dismiss it.
        return dialog
    }
}
