/*
 * Plans and coupon against the billing stand-in: the plans load for a signed-in customer; a known
 * coupon is accepted for the selected plan and kept until Remover drops it; an unknown one is
 * refused with the app's message and no coupon is kept. An automatic card renewal (the stand-in's
 * checkout, paid by the test as the customer's phone would) blocks a new purchase and is cancelled
 * on the stand-in from the plans screen, which says so, or says that the stand-in refused it.
 */
package com.zalrevan.app.ui.billing

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import com.zalrevan.app.views
import kotlinx.coroutines.runBlocking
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
class PlansActivityTest {
    /**
     * Opens the coupon dialog for the selected plan (it opens once the plans have loaded), types
     * code and presses Aplicar.
     */
    private fun applyCoupon(plans: PlansActivity, code: String): AlertDialog {
        settle { plans.artwork.onCoupon(); (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's own Aplicar handler is installed by its show listener, which runs on the looper.
        shadowOf(Looper.getMainLooper()).idle()
        val input = findEditText(dialog.window!!.decorView)
        input.setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled && (!dialog.isShowing || input.error != null) }
        return dialog
    }

    private fun findEditText(view: android.view.View): EditText =
        view as? EditText ?: (view as android.view.ViewGroup).let { group ->
            (0 until group.childCount).firstNotNullOf { runCatching { findEditText(group.getChildAt(it)) }.getOrNull() }
        }

    /** Presses the pay button of the plans screen once the plans have loaded and one is selected. */
    private fun pressPay(plans: PlansActivity) {
        val pay = { views(plans.window.decorView).firstOrNull { it.contentDescription == "Continuar pagamento: abrir QR Code" && it.isEnabled } }
        settle { pay() != null }
        pay()!!.performClick()
    }

    @Test
    fun aKnownCouponIsKeptUntilRemovedAndAnUnknownOneRefused() {
        stubs.Standins.start()
        val app = RuntimeEnvironment.getApplication()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        val plans = Robolectric.buildActivity(PlansActivity::class.java).setup().get()
        val planId = runBlocking { CustomerApiGateway.plans(CustomerSessionStore(app).token()!!) }.first().id
        plans.artwork.onSelection(planId)

        val refused = applyCoupon(plans, "NAOEXISTE")
        assertEquals("Cupom inválido, expirado ou não disponível para este plano", findEditText(refused.window!!.decorView).error)
        assertEquals("", plans.couponCode)
        refused.dismiss()

        applyCoupon(plans, "bemvindo10")
        assertEquals("BEMVINDO10", plans.couponCode)

        plans.artwork.onCoupon()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", plans.couponCode)
    }

    /**
     * Signs in, pays (as the phone would) the card checkout that pay opened, presses pay again and
     * Gerenciar renovação on "Você já tem renovação automática"; the cancel confirmation stays open.
     */
    private fun askToCancelRenewal(): PlansActivity {
        stubs.Standins.start()
        val app = RuntimeEnvironment.getApplication()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        val plans = Robolectric.buildActivity(PlansActivity::class.java).setup().get()
        pressPay(plans)
        settle { shadowOf(app).nextStartedActivity != null }
        assertTrue(stubs.TestPayments.payCard("ana@zalrevan.example"))
        pressPay(plans)
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        confirm()
        return plans
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun banner(plans: PlansActivity) = views(plans.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun anAutomaticRenewalBlocksAPurchaseAndIsCancelledOnTheStandIn() {
        val plans = askToCancelRenewal()
        confirm()
        settle { "Renovação automática cancelada." in banner(plans) }
        assertTrue("Renovação automática cancelada." in banner(plans))
    }

    @Test
    fun aCancelTheStandInRefusesIsSaid() {
        val plans = askToCancelRenewal()
        // Cancelled meanwhile from another device, so the stand-in has no active renewal to cancel.
        runBlocking { CustomerApiGateway.cardAction(plans.token!!, "cancel", JsonObject().apply { addProperty("confirm", true) }) }
        confirm()
        val refused = "Não foi possível confirmar o cancelamento. Tente novamente ou fale com o suporte."
        settle { refused in banner(plans) }
        assertTrue(refused in banner(plans))
    }
}
