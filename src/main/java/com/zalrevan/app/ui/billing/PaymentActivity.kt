/*
 * Shows a PIX payment on the TV and waits for it to be confirmed. It reads the payment id, PIX
 * code, optional QR image, plan name and amount from the launching intent and fills the views. It
 * then polls the payment status in lifecycleScope. Each answer goes to renderStatus. The loop ends
 * on the same paid, processed or "received" test that makes renderStatus show approval. If the
 * payment id or the stored token is missing, no polling starts.
 */
package com.zalrevan.app.ui.billing

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerPayment
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.databinding.ActivityPaymentBinding
import com.zalrevan.app.util.TvActionFocus
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCompanionDialog
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PaymentActivity : TvActivity() {
    private lateinit var binding: ActivityPaymentBinding
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    private lateinit var paymentId: String
    private var pixCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // orEmpty turns a missing extra into "", which the isBlank check below treats as "no
        // payment to follow".
        paymentId = intent.getStringExtra(EXTRA_PAYMENT_ID).orEmpty()
        pixCode = intent.getStringExtra(EXTRA_PIX_CODE).orEmpty()
        val planName = intent.getStringExtra(EXTRA_PLAN_NAME).orEmpty()
        // A missing amount becomes 0.0. The pt-BR currency format renders 29.9 as "R$ 29,90".
        val amount = intent.getDoubleExtra(EXTRA_AMOUNT, 0.0)
        val qr = intent.getStringExtra(EXTRA_PIX_QR).orEmpty()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnFinish.setOnClickListener { finish() }
        listOf(binding.btnCopyPix, binding.btnFinish).forEach(TvActionFocus::install)
        binding.tvPlan.text = planName
        binding.tvAmount.text = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(amount)
        binding.tvPixCode.text = pixCode.ifBlank { "PIX copia e cola indisponível. Atualize a tela." }
        // Disabled for a blank code, so the dialog below never opens with an empty code.
        binding.btnCopyPix.isEnabled = pixCode.isNotBlank()
        // Opens the companion dialog with the code and scan instructions; nothing is copied to the
        // clipboard here.
        binding.btnCopyPix.setOnClickListener { TvCompanionDialog.show(this, "Pagar com PIX", pixCode, "No aplicativo do seu banco, escolha PIX e escaneie este código. A confirmação aparecerá automaticamente na TV.") }
        // Must run before the fallback below, which checks whether this call made imgQr visible.
        renderQr(qr)
        // Fall back to a locally generated QR when the server did not provide an image
        if (binding.imgQr.visibility != View.VISIBLE && pixCode.isNotBlank()) TvCompanionDialog.qr(pixCode)?.let { binding.imgQr.setImageBitmap(it); binding.imgQr.visibility = View.VISIBLE }

        if (paymentId.isBlank()) {
            binding.progress.isGone = true
            binding.tvStatus.text = "Não foi possível acompanhar este pagamento."
        } else {
            poll()
        }
    }

    private fun copyPix() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("PIX TV Dark", pixCode))
        Toast.makeText(this, "PIX copiado.", Toast.LENGTH_SHORT).show()
    }

    private fun renderQr(raw: String) {
        if (raw.isBlank()) return
        // Bad base64 makes decode throw. runCatching absorbs the error and leaves imgQr hidden, so
        // the locally generated QR is used instead.
        runCatching {
            // Strips a data-URI prefix such as "data:image/png;base64,". A string without one is
            // used whole.
            val base64 = raw.substringAfter("base64,", raw).replace("\n", "").trim()
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // decodeByteArray returns null when the bytes are not an image; the view is then left
            // unchanged.
            if (bitmap != null) {
                binding.imgQr.setImageBitmap(bitmap)
                binding.imgQr.visibility = android.view.View.VISIBLE
            }
        }
    }

    private fun poll() {
        // Without a token the method returns before launching, and the status text keeps its
        // layout value.
        val token = customerStore.token() ?: return
        // lifecycleScope cancels this loop when the activity is destroyed.
        lifecycleScope.launch {
            while (isActive) {
                try {
                    val payment = CustomerApiGateway.paymentStatus(token, paymentId)
                    renderStatus(payment)
                    if (payment.paid || payment.processed || payment.status.equals("received", true)) return@launch
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    binding.tvStatus.text = "Verificando pagamento…"
                }
                // Waits three seconds between requests, after failures as well as successes.
                delay(3000)
            }
        }
    }

    private fun renderStatus(payment: CustomerPayment) {
        // The status is compared ignoring case, so "RECEIVED" also counts as paid.
        if (payment.paid || payment.processed || payment.status.equals("received", true)) {
            binding.progress.isGone = true
            binding.tvStatus.text = getString(R.string.payment_approved)
            binding.btnFinish.isVisible = true
            binding.btnCopyPix.isGone = true
        } else binding.tvStatus.text = getString(R.string.payment_waiting)
    }

    companion object {
        const val EXTRA_PAYMENT_ID = "payment_id"
        const val EXTRA_PIX_CODE = "pix_code"
        const val EXTRA_PIX_QR = "pix_qr"
        const val EXTRA_PLAN_NAME = "plan_name"
        const val EXTRA_AMOUNT = "amount"
        const val EXTRA_DUE_DATE = "due_date"
    }
}
