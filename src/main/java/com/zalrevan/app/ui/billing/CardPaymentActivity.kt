/*
 * Shows a TV screen with a QR code that opens a checkout page on a phone, then polls the customer
 * API until the payment is reported as paid. onCreate parses the checkout JSON from the intent,
 * builds the layout and keeps the status text view for later updates. onResume starts a coroutine
 * that calls verify every five seconds, and onPause cancels it, so requests run only while the
 * screen is visible. The paid flag is shared between verify and that loop and stops polling once
 * set.
 */
package com.zalrevan.app.ui.billing

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.data.CardCheckout
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCompanionDialog
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CardPaymentActivity : TvActivity() {
    private lateinit var status: TextView
    private var checkout: CardCheckout? = null
    private var planId = 0
    private var paid = false
    private var polling: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or malformed extra makes the parse throw inside runCatching, which leaves
        // checkout null; the screen then shows an error message with no QR code and never polls.
        checkout = runCatching { CardCheckout.parse(JsonParser.parseString(intent.getStringExtra("checkout")).asJsonObject) }.getOrNull()
        // Defaults to 0 when the extra is absent, and is sent unchanged in every status request.
        planId = intent.getIntExtra("plan_id", 0)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(40), dp(24), dp(40), dp(24))
            setBackgroundColor(0xFF0B0B10.toInt())
        }
        setContentView(root)
        // This local copy lets the null checks below smart-cast, which the mutable property does
        // not allow.
        val checkout = this.checkout
        // The QR side is the screen height minus 96dp, capped at 300dp and never below 160dp; at
        // density 1 on a 720px-tall screen, 624 is capped to 300.
        root.addView(
            ImageView(this).apply {
                contentDescription = "QR Code com link direto para o pagamento na Cakto"
                setBackgroundColor(0xFFFFFFFF.toInt())
                if (checkout != null) setImageBitmap(TvCompanionDialog.qr(checkout.url))
            },
            LinearLayout.LayoutParams(
                minOf(resources.displayMetrics.heightPixels - dp(96), dp(300)).coerceAtLeast(dp(160)),
                minOf(resources.displayMetrics.heightPixels - dp(96), dp(300)).coerceAtLeast(dp(160))
            ),
        )
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(30), 0, 0, 0)
        }
        root.addView(content, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Each call appends a new TextView to the content column, so the on-screen order follows
        // the call order below.
        fun text(value: String, size: Float = 18f): TextView =
            TextView(this).apply {
                text = value
                textSize = size
                setTextColor(0xFFFFFFFF.toInt())
                setPadding(0, dp(6), 0, dp(6))
                content.addView(this)
            }
        text("Abrir pagamento na Cakto", 27f)
        text("Use a câmera do celular", 21f)
        text(intent.getStringExtra("plan_name").orEmpty(), 18f)
        if (checkout != null) {
            text("1. Abra a câmera normal do celular.\n2. Aponte para o QR Code e toque no link da Cakto.\n3. Escolha como pagar na Cakto.", 17f)
            text("Leia este QR pela câmera, fora do aplicativo do banco. O código Pix será gerado na Cakto.", 17f)
            text("pay.cakto.com.br", 17f)
            // Uses the singular form for one month and otherwise includes the count; months = 3
            // gives "3 meses".
            val recurrence = if (checkout.months == 1) "mês" else "${checkout.months} meses"
            text("${NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(checkout.amount)} a cada $recurrence.\nRenovação automática até o cancelamento.", 16f)
        }
        // Kept in the status field so verify can replace this message later.
        status = text(if (checkout == null) "Não foi possível abrir o pagamento. Volte e tente novamente." else "Aguardando confirmação do pagamento…", 17f)
        fun styleSecondaryButton(button: TextView, focused: Boolean) {
            button.background = GradientDrawable().apply {
                setColor(if (focused) 0xFF634579.toInt() else 0xFF211B2D.toInt())
                cornerRadius = dp(12).toFloat()
                setStroke(dp(if (focused) 2 else 1), 0xFFBB92D4.toInt())
            }
        }
        val close = TextView(this).apply {
            text = "Voltar aos planos"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            isFocusable = true
            isClickable = true
            // Marks the button as drawing its own focus state
            tag = "zalrevan:self_styled_focus"
            setPadding(dp(16), dp(12), dp(16), dp(12))
            setOnClickListener { finish() }
            onFocusChangeListener = android.view.View.OnFocusChangeListener { view, hasFocus ->
                styleSecondaryButton(view as TextView, hasFocus)
            }
        }
        content.addView(close)
        // The listener only runs on focus changes, so the unfocused style is applied once here;
        // requestFocus then switches it to the focused style.
        styleSecondaryButton(close, false)
        close.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Cancelling any earlier loop first means repeated resumes never leave two pollers
        // running.
        polling?.cancel()
        if (checkout != null && !paid) polling = lifecycleScope.launch {
            // The check runs before the delay, so each resume queries the API immediately and then
            // every five seconds.
            while (isActive && !paid) {
                verify()
                delay(5_000)
            }
        }
    }

    override fun onPause() {
        polling?.cancel()
        // Clearing the reference lets the next onResume start a fresh loop.
        polling = null
        super.onPause()
    }

    private suspend fun verify() {
        val checkout = checkout ?: return
        // Without a stored session token, verify returns silently and the loop retries after the
        // delay.
        val token = CustomerSessionStore(applicationContext).token() ?: return
        try {
            val response = CustomerApiGateway.cardAction(token, "status", JsonObject().apply {
                addProperty("plan_id", planId)
                addProperty("reference", checkout.reference)
            })
            // Only an explicit true marks the payment as paid; a missing or false field keeps the
            // loop going.
            if (response["paid"]?.asBoolean == true) {
                paid = true
                status.text = "Pagamento confirmado! Seu acesso foi atualizado."
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            status.text = "Aguardando confirmação. Tentando consultar novamente…"
        }
    }

    /**
     * With density 2.0, 40 becomes 80 pixels; fractional results are truncated toward zero.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
