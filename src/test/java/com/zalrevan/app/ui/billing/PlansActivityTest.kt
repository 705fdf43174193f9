/*
 * Plans and coupon against the billing stand-in: the plans load for a signed-in customer; a known
 * coupon is accepted for the selected plan and kept; an unknown one is refused with the app's
 * message and no coupon is kept.
 */
package com.zalrevan.app.ui.billing

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

    @Test
    fun aKnownCouponIsKeptAndAnUnknownOneRefused() {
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
    }
}
