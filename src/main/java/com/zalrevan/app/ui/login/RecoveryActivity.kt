/*
 * Shows a screen for recovering a lost password when the recovery is done on another device. One
 * constant address is used three ways: it is encoded into a QR code drawn pixel by pixel, it is
 * opened in a browser, and it is shown as text if the browser cannot be opened. The layout is
 * built in code from two helpers that add views to the column in order. The status TextView is
 * kept so that openRecovery can replace its text after onCreate has run.
 */
package com.zalrevan.app.ui.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zalrevan.app.R
import com.zalrevan.app.util.SupportContact
import com.zalrevan.app.util.TvActivity

class RecoveryActivity : TvActivity() {

    companion object {
        /**
         * This single value feeds the QR code, the browser intent and both fallback messages.
         */
        const val RECOVERY_URL = "https://app.recovery-portal.example/web-v65/recuperar-20261026.html"
    }

    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ScrollView(this).also { it.isFillViewport = true; it.setBackgroundColor(Color.rgb(12,8,20)) }
        val col = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL; it.setPadding(dp(24),dp(20),dp(24),dp(24)) }
        root.addView(col); setContentView(root)
        text(col,"Recuperar minha senha",26f)
        text(col,"Aponte a câmera do celular para o QR code. Confirme seu telefone e escolha uma nova senha.",17f)
        // Encodes the address into a 300 by 300 bit matrix, the same size as the bitmap filled
        // below.
        val matrix = QRCodeWriter().encode(RECOVERY_URL, BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300,300,Bitmap.Config.ARGB_8888)
        // Each set module becomes a black pixel and each clear one a white pixel, which gives
        // black-on-white contrast for phone cameras.
        for(x in 0 until 300) for(y in 0 until 300) bmp.setPixel(x,y,if(matrix[x,y]) Color.BLACK else Color.WHITE)
        val qr = ImageView(this).also { it.setImageBitmap(bmp); it.contentDescription = "QR code para recuperar a senha pelo celular" }
        // Shows the 300-pixel bitmap scaled to 200 dp and centered.
        col.addView(qr, LinearLayout.LayoutParams(dp(200),dp(200)).also { it.gravity = Gravity.CENTER_HORIZONTAL; it.topMargin = dp(12); it.bottomMargin = dp(12) })
        // Kept so that a browser failure can later overwrite this text.
        status = text(col,"A confirmação é feita com o telefone da sua conta. Depois de salvar a nova senha, volte ao aplicativo e entre novamente.",16f)
        button(col,"Abrir recuperação de senha") { openRecovery() }
        button(col,"Já alterei a senha / voltar para entrar") { finish() }
        button(col,"Preciso de ajuda") { SupportContact.open(this, "Olá! Preciso de ajuda para recuperar minha senha da Lumen Play.") }
    }
    /**
     * Returns the TextView it adds so callers such as the status assignment can keep it.
     */
    private fun text(parent: LinearLayout, value: String, sp: Float) = TextView(this).also { it.text = value; it.textSize = sp; it.setTextColor(Color.WHITE); it.setPadding(0,dp(10),0,dp(10)); parent.addView(it) }
    private fun button(parent: LinearLayout, label: String, click: () -> Unit) = AppCompatButton(this).also {
        it.text = label; it.isAllCaps = false; it.textSize = 16f; it.setTextColor(Color.WHITE); it.setBackgroundResource(R.drawable.bg_account_action); it.minimumHeight = dp(52)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each button fills the width.
        parent.addView(it, LinearLayout.LayoutParams(-1,-2).also { p -> p.topMargin = dp(10) })
        it.setOnClickListener { click() }
    }
    /**
     * Either failure keeps the user on this screen and puts the address in the status text so it
     * can be typed on another device.
     */
    private fun openRecovery() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RECOVERY_URL)))
        } catch (_: ActivityNotFoundException) {
            status.text = "Não há navegador disponível. Abra pelo celular: $RECOVERY_URL"
        } catch (_: SecurityException) {
            status.text = "Não foi possível abrir o navegador. Use o celular para acessar: $RECOVERY_URL"
        }
    }
    /**
     * Converts dp to pixels, truncating any fraction; at density 1.5, dp(24) gives 36.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density).toInt()
}
