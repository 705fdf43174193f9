/*
 * Card payment against the billing stand-in: pay on the plans screen asks the stand-in for a
 * checkout and opens the card screen, which shows the checkout's QR code and asks the stand-in for
 * its status every 5 s. It waits while the status is pending and confirms once the customer has
 * paid on the phone (paid here by the test); a refused status request says it will ask again.
 */
package com.zalrevan.app.ui.billing

import android.os.SystemClock
import android.widget.ImageView
import android.widget.TextView
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import com.zalrevan.app.views
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardPaymentActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in, presses pay on the plans screen and opens the card screen that it started. */
    private fun openCheckout(identifier: String, password: String): CardPaymentActivity {
        stubs.Standins.start()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login(identifier, password) })
        val plans = Robolectric.buildActivity(PlansActivity::class.java).setup().get()
        val pay = { views(plans.window.decorView).firstOrNull { it.contentDescription == "Continuar pagamento: abrir QR Code" && it.isEnabled } }
        settle { pay() != null }
        pay()!!.performClick()
        settle { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CardPaymentActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(CardPaymentActivity::class.java, intent).setup().get()
    }

    private fun texts(card: CardPaymentActivity) = views(card.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun theCheckoutQrShowsAndItsStatusIsPolledUntilPaid() {
        val card = openCheckout("bruno@zalrevan.example", "teste12345")
        assertNotNull(views(card.window.decorView).filterIsInstance<ImageView>().single().drawable)
        assertTrue("pay.cakto.com.br" in texts(card))
        // Two polls (10 s of looper time) on the pending checkout: still waiting, no error.
        val end = SystemClock.uptimeMillis() + 10_000
        settle { SystemClock.uptimeMillis() >= end }
        assertTrue("Aguardando confirmação do pagamento…" in texts(card))

        assertTrue(stubs.TestPayments.payCard("bruno@zalrevan.example"))
        settle { "Pagamento confirmado! Seu acesso foi atualizado." in texts(card) }
        assertTrue("Pagamento confirmado! Seu acesso foi atualizado." in texts(card))
    }

    @Test
    fun aRefusedStatusRequestSaysItWillAskAgain() {
        val card = openCheckout("ana@zalrevan.example", "demo12345")
        // The session ends on the stand-in (a logout elsewhere), so the next poll is refused.
        runBlocking { CustomerApiGateway.logout(CustomerSessionStore(app).token()!!) }
        settle { "Aguardando confirmação. Tentando consultar novamente…" in texts(card) }
        assertTrue("Aguardando confirmação. Tentando consultar novamente…" in texts(card))
    }
}
