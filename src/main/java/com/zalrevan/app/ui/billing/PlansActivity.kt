/*
 * Shows the subscription plans screen: it builds its views in code, loads plans for the stored
 * customer token, and routes the artwork view's callbacks to coupon entry, card payment and
 * support. Selection and coupon live in selectedId and couponCode; changing the selection clears
 * the coupon, and both survive recreation through the saved bundle, after which load re-validates
 * the coupon. Card purchase runs choosePayment, then createCard, which opens CardPaymentActivity,
 * with paymentBusy and checkoutLaunching blocking parallel requests. Network work runs in
 * lifecycleScope coroutines, and outcomes appear in one bottom banner.
 */
package com.zalrevan.app.ui.billing

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.R
import com.zalrevan.app.data.CardCheckout
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerPlan
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.util.SupportContact
import com.zalrevan.app.util.TvActionFocus
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlansActivity : TvActivity() {

    /**
     * Lazily built on first use, which is the token read at the end of onCreate.
     */
    private val customerStore by lazy { CustomerSessionStore(applicationContext) }
    /**
     * Null or blank means no customer account, in which case onCreate shows the account message
     * and never calls load.
     */
    var token: String? = null; private set
    private var plans: List<CustomerPlan> = emptyList()
    lateinit var artwork: PlansArtworkView; private set
    var selectedId: Int? = null; private set
    private lateinit var progress: ProgressBar
    private lateinit var error: TextView
    /**
     * Holds a code only after the server accepted it for the selected plan, or after it was
     * restored from saved state; empty means no coupon.
     */
    var couponCode: String = ""; private set
    /**
     * The single in-flight coupon validation; it is cancelled on a plan change, on Remover, on a
     * new Aplicar and when the coupon dialog closes.
     */
    private var couponJob: Job? = null
    /**
     * Guards against starting a second payment request while one is running, for example from a
     * double press on the purchase button.
     */
    private var paymentBusy = false
    /**
     * True from the moment createCard starts until its coroutine finishes, so choosePayment's
     * finally leaves busy state and progress to createCard.
     */
    private var checkoutLaunching = false
    private var pendingCheckout: CardCheckout? = null
    private var pendingPlanId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingPlanId = savedInstanceState?.getInt("pending_plan") ?: 0
        pendingCheckout = savedInstanceState?.getString("pending_checkout")
            ?.let { runCatching { CardCheckout.parse(JsonParser.parseString(it).asJsonObject) }.getOrNull() }
        // onSaveInstanceState writes -1 when nothing is selected, and getInt returns 0 when the
        // key is absent; takeIf turns both into null, so only a real id above 0 is restored.
        selectedId = savedInstanceState?.getInt("plan_id")?.takeIf { it > 0 }
        couponCode = savedInstanceState?.getString("coupon_code").orEmpty()
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val scroll = ScrollView(this).apply { isFillViewport=false; isVerticalScrollBarEnabled=false }
        artwork = PlansArtworkView(this)
        // TV builds place the artwork directly with margins; other builds wrap it in a scroll view
        val content = if (packageName.endsWith(".tv")) artwork else scroll
        if (!packageName.endsWith(".tv")) scroll.addView(artwork, FrameLayout.LayoutParams(-1,-2))
        root.addView(content, FrameLayout.LayoutParams(-1,-1).also { if (packageName.endsWith(".tv")) { it.leftMargin=dp(48); it.rightMargin=dp(48); it.topMargin=dp(27); it.bottomMargin=dp(27) } })
        progress = ProgressBar(this).also { root.addView(it, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER)) }
        // Bottom banner used for every message, errors and confirmations alike; hidden until
        // showError.
        error = TextView(this).apply { setTextColor(Color.WHITE); setBackgroundColor(0xEE281237.toInt()); textSize = 16f; setPadding(dp(16), dp(12), dp(16), dp(12)); visibility = View.GONE }
        root.addView(error, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setContentView(root)
        artwork.onBack = { finish() }
        artwork.onPurchase = { choosePayment(it) }
        artwork.onSupport = { SupportContact.open(this) }
        artwork.onCoupon = { requestCoupon() }
        // Selecting a different plan cancels any pending validation and drops the coupon, because
        // a coupon is validated for one plan id; reselecting the same plan keeps it.
        artwork.onSelection = { id -> if (selectedId != id) { couponJob?.cancel(); couponCode = ""; artwork.showCoupon("Tem um cupom? Selecione para aplicar") }; selectedId = id }
        // Renders the screen with no plans and the restored selection so it is visible while the
        // request is running.
        artwork.render(emptyList(), selectedId)
        token = customerStore.token()
        if (token.isNullOrBlank()) { progress.visibility = View.GONE; showError(getString(R.string.customer_account_required)) } else load()
    }

    private fun load() {
        progress.visibility = View.VISIBLE
        error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // Kept so requestCoupon can look up the selected plan later.
                plans = CustomerApiGateway.plans(token!!)
                artwork.render(plans, selectedId)
                // After recreation a restored coupon is checked again against the selected plan;
                // on failure the code is cleared and the user is asked to apply it again, without
                // failing the whole load.
                selectedId?.let { id -> if (couponCode.isNotBlank()) try { val amount = CustomerApiGateway.coupon(token!!, id, couponCode); artwork.showCoupon("Cupom $couponCode aplicado • selecione para alterar"); artwork.showAmount(amount) } catch (e: CancellationException) { throw e } catch (_: Exception) { couponCode=""; showError("Confira e aplique novamente o cupom antes de pagar.") } }
                // A successful load can still show a message when the catalog resolves to no
                // plans.
                if (PlanCatalog.resolveTvAndMobile(plans).isEmpty()) showError("Nenhum plano disponível no momento. Tente novamente mais tarde.")
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                showError("Não foi possível carregar os planos. Pressione aqui para tentar novamente.")
                // Turns the banner into a retry button; each press calls load again, which hides
                // the banner first.
                error.isFocusable = true; error.setOnClickListener { load() }
            } finally { progress.visibility = View.GONE }
        }
    }

    private fun requestCoupon() {
        // Does nothing until plans are loaded and one of them is selected.
        val plan = plans.firstOrNull { it.id == selectedId } ?: return
        val input = EditText(this).apply { hint = "Código do cupom"; setSingleLine(); setText(couponCode); filters = arrayOf(InputFilter.LengthFilter(32)); inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS }
        // Declared before creation so the button handler below can refer to the dialog it belongs
        // to.
        lateinit var dialog: AlertDialog
        dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Cupom de desconto")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setNeutralButton("Remover") { _, _ -> couponJob?.cancel(); couponCode=""; artwork.showCoupon("Tem um cupom? Selecione para aplicar"); artwork.showAmount(plan.price) }
            .setPositiveButton("Aplicar", null)
            .create()
        // The positive button's listener is replaced after the dialog is shown, so pressing
        // Aplicar does not close the dialog automatically; it closes only after the server accepts
        // the code.
        dialog.setOnShowListener {
            // mapNotNull skips any button the dialog did not create.
            listOf(android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE, android.content.DialogInterface.BUTTON_NEUTRAL).mapNotNull { dialog.getButton(it) }.forEach { TvActionFocus.install(it) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Codes are sent trimmed and upper-cased, e.g. " promo10 " becomes "PROMO10"; the
                // input filter limits entry to 32 characters.
                val code = input.text.toString().trim().uppercase()
                if (code.isBlank()) { input.error = "Digite o cupom"; return@setOnClickListener }
                // The button stays disabled while the request runs, and the finally block
                // re-enables it whatever the outcome.
                couponJob?.cancel(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                couponJob = lifecycleScope.launch {
                    try {
                        // On failure the message goes into the input's error: the server code
                        // coupon_invalid gets a specific text, anything else a generic retry text.
                        val amount = CustomerApiGateway.coupon(token!!, plan.id, code)
                        // The result is applied only if the same plan is still selected, so a slow
                        // reply cannot attach a coupon to a plan chosen meanwhile.
                        if (selectedId == plan.id) { couponCode = code; artwork.showCoupon("Cupom $code aplicado • selecione para alterar"); artwork.showAmount(amount) }
                        dialog.dismiss()
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { input.error = if (e is CustomerApiException && e.code == "coupon_invalid") "Cupom inválido, expirado ou não disponível para este plano" else "Não foi possível validar. Tente novamente." } finally { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true }
                }
            }
        }
        // Closing the dialog by any route stops a validation still in progress.
        dialog.setOnDismissListener { couponJob?.cancel() }
        dialog.show()
    }

    private fun choosePayment(plan: CustomerPlan) {
        if (paymentBusy) return
        paymentBusy = true
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val options = CustomerApiGateway.cardAction(token!!, "options")
                val available = options.get("enabled")?.asBoolean == true
                // A subscription counts as active unless its status is cancelled, canceled or
                // expired; a missing status counts as active. Statuses ["expired", "active"] give
                // true; a missing array gives null, which is not true.
                val hasActive = available && options.getAsJsonArray("subscriptions")?.any { it.asJsonObject.get("status")?.asString !in listOf("cancelled", "canceled", "expired") } == true
                // With an active renewal a new checkout is not offered; the user can only go on to
                // cancel the renewal.
                if (hasActive) {
                    MaterialAlertDialogBuilder(this@PlansActivity)
                        .setTitle("Você já tem renovação automática")
                        .setMessage("Seu acesso renova pela assinatura atual. Para mudar de plano, cancele primeiro as próximas cobranças. O período pago permanece válido.")
                        .setNegativeButton("Voltar", null)
                        .setPositiveButton("Gerenciar renovação") { _, _ -> cancelCard() }
                        .show()
                } else if (available) {
                    // Released before createCard, whose own guard would otherwise return at once;
                    // createCard sets it again together with checkoutLaunching.
                    paymentBusy = false
                    createCard(plan)
                } else {
                    showError("Pagamento indisponível no momento. Tente novamente ou fale com o suporte.")
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                showError("Não foi possível consultar o pagamento. Tente novamente ou fale com o suporte.")
            } finally {
                // a started card checkout keeps the busy state and progress until it finishes
                if (!checkoutLaunching) { paymentBusy = false; progress.visibility = View.GONE }
            }
        }
    }

    private fun createCard(plan: CustomerPlan) {
        if (paymentBusy) return
        paymentBusy = true
        checkoutLaunching = true
        progress.visibility = View.VISIBLE
        error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val payload = JsonObject().apply { addProperty("plan_id", plan.id) }
                val checkout = CustomerApiGateway.cardAction(token!!, "checkout", payload)
                // The parsed result is discarded and the raw response text is passed on, so if
                // parsing throws, the generic error branch shows instead of opening the payment
                // screen.
                CardCheckout.parse(checkout)
                val intent = Intent(this@PlansActivity, CardPaymentActivity::class.java)
                intent.putExtra("checkout", checkout.toString())
                intent.putExtra("plan_id", plan.id)
                intent.putExtra("plan_name", plan.name)
                startActivity(intent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: CustomerApiException) {
                showError(if (e.code == "card_subscription_already_active") "Você já tem uma assinatura com renovação automática." else "Não foi possível preparar o pagamento. Tente novamente ou fale com o suporte.")
            } catch (_: Exception) {
                showError("Não foi possível abrir o pagamento. Tente novamente.")
            } finally {
                // Clears both flags, ending the busy state that choosePayment left in place for
                // the checkout.
                paymentBusy = false
                checkoutLaunching = false
                progress.visibility = View.GONE
            }
        }
    }

    /**
     * Asks for confirmation before sending the cancel action with confirm set to true; the result
     * is reported in the shared banner.
     */
    private fun cancelCard() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Cancelar renovação automática?")
            .setMessage("Isso cancela as próximas cobranças. O período já pago continua válido.")
            .setNegativeButton("Manter assinatura", null)
            .setPositiveButton("Cancelar renovação") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val payload = JsonObject().apply { addProperty("confirm", true) }
                        CustomerApiGateway.cardAction(token!!, "cancel", payload)
                        showError("Renovação automática cancelada.")
                    } catch (e: CancellationException) { throw e } catch (_: Exception) {
                        showError("Não foi possível confirmar o cancelamento. Tente novamente ou fale com o suporte.")
                    }
                }
            }
            .show()
    }

    private fun requestCpf(plan: CustomerPlan) {
        if (paymentBusy || PlanCatalog.resolveTvAndMobile(plans).values.none { it.id == plan.id }) return
        TvPaymentEntry.show(this, plan) { cpf, referral -> createPayment(plan, cpf, referral) }
    }

    private fun createPayment(plan: CustomerPlan, cpf: String, referral: String) {
        if (paymentBusy) return
        paymentBusy=true; progress.visibility=View.VISIBLE; error.visibility=View.GONE
        lifecycleScope.launch {
            try { val payment=CustomerApiGateway.createPayment(token!!,plan.id,cpf,couponCode,referral); check(payment.id.isNotBlank()); startActivity(Intent(this@PlansActivity, PaymentActivity::class.java).putExtra("payment_id",payment.id).putExtra("plan_name",payment.plan?.name ?: plan.name).putExtra("amount",payment.amount).putExtra("pix_code",payment.pixCode).putExtra("pix_qr",payment.pixQrCode).putExtra("due_date",payment.dueDate)) }
            catch (e: CancellationException) { throw e } catch (e: CustomerApiException) { showError(when(e.code){"plan_not_available"->"Este plano não está disponível agora."; "invalid_cpf"->"CPF inválido. Confira os números."; "referral_invalid"->"Código de indicação inválido."; "referral_self"->"Você não pode indicar a própria conta."; "referral_first_subscription_only"->"Indicação disponível apenas antes da primeira assinatura."; "referral_already_linked"->"Esta conta já possui outra indicação."; "coupon_invalid"->"Cupom inválido ou expirado. Remova ou altere o cupom."; "plan_unavailable"->"Este plano não está disponível agora."; else->"Não foi possível gerar o PIX: ${e.code}" }) } catch (_: Exception) { showError("Não foi possível gerar o PIX. Tente novamente.") } finally { paymentBusy=false; progress.visibility=View.GONE }
        }
    }

    /**
     * Shows the message in the shared bottom banner, replacing whatever it showed before.
     */
    fun showError(message: String) { error.text=message; error.visibility=View.VISIBLE }
    /**
     * A missing selection is stored as -1, which onCreate reads back as null.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putInt("plan_id", selectedId ?: -1); outState.putString("coupon_code", couponCode) }
    /**
     * Converts dp to pixels, truncating; at density 2.0, dp(48) is 96 and at density 1.5, dp(27)
     * is 40.
     */
    private fun dp(value:Int)=(value*resources.displayMetrics.density).toInt()
}
