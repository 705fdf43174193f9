/*
 * PIX payment against the billing stand-in: a charge made on the stand-in opens the PIX screen with
 * the extras PlansActivity.createPayment puts on it; the screen shows the PIX code and a QR code
 * and asks the stand-in for the status every 3 s, waiting while it is pending. A payment the
 * stand-in does not know is still being checked, as the screen says.
 */
package com.zalrevan.app.ui.billing

import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerPayment
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.databinding.ActivityPaymentBinding
import com.zalrevan.app.settle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in, has the stand-in make a PIX charge for plan 11 and opens the PIX screen for it (or for paymentId). */
    private fun openPix(paymentId: String? = null): Pair<ActivityPaymentBinding, CustomerPayment> {
        stubs.Standins.start()
        val session = runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") }
        CustomerSessionStore(app).save(session)
        val payment = runBlocking { CustomerApiGateway.createPayment(session.token, 11, "529.982.247-25") }
        val intent = Intent(app, PaymentActivity::class.java).putExtra("payment_id", paymentId ?: payment.id)
            .putExtra("plan_name", payment.plan?.name).putExtra("amount", payment.amount).putExtra("pix_code", payment.pixCode)
            .putExtra("pix_qr", payment.pixQrCode).putExtra("due_date", payment.dueDate)
        val screen = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        return ActivityPaymentBinding.bind(screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)) to payment
    }

    @Test
    fun thePixCodeAndQrShowAndThePendingStatusIsPolled() {
        val (screen, payment) = openPix()
        assertEquals(payment.pixCode, screen.tvPixCode.text.toString())
        assertEquals(View.VISIBLE, screen.imgQr.visibility)
        // Three polls (7 s of looper time) on the pending charge: still waiting, no error.
        val end = SystemClock.uptimeMillis() + 7_000
        settle { SystemClock.uptimeMillis() >= end }
        assertEquals(app.getString(R.string.payment_waiting), screen.tvStatus.text.toString())
    }

    @Test
    fun aPaymentTheStandInDoesNotKnowIsStillChecked() {
        val (screen, _) = openPix(paymentId = "pix_0000000000000000")
        settle { screen.tvStatus.text.toString() == "Verificando pagamento…" }
        assertEquals("Verificando pagamento…", screen.tvStatus.text.toString())
    }
}
