/*
 * The terms job as the home shell runs it (MainActivity.onResume calls TermsGate.check), for the
 * stand-ins' account that has not accepted the terms yet: the blocking dialog shows the stand-in's
 * document, accepting is posted and remembered on the device (a later resume shows nothing) and on
 * the stand-in (with the device's record gone, the gate closes on the stand-in's "accepted"); a
 * document that cannot be loaded leaves the dialog up with the retry button.
 */
package com.zalrevan.app.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import com.zalrevan.app.views
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TermsGateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs bruno (terms not accepted) in through the Customer API and his provider line; returns his token. */
    private fun signIn(): String {
        stubs.Standins.start()
        val auth = runBlocking { CustomerApiGateway.login("bruno@zalrevan.example", "teste12345") }
        CustomerSessionStore(app).save(auth)
        ApiClient.username = "bruno502"
        ApiClient.password = "linha502"
        return auth.token
    }

    private fun Dialog.views() = views(window!!.decorView)
    private fun Dialog.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    private fun termsDialog() = ShadowDialog.getShownDialogs().lastOrNull { "Termos de uso e privacidade" in it.texts() }

    @Test
    fun acceptingTheStandInsTermsIsSentAndRemembered() {
        signIn()
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle { termsDialog()?.views()?.any { it is CheckBox && it.visibility == View.VISIBLE } == true }
        val dialog = termsDialog()!!
        assertTrue("CLÁUSULA 1 — O serviço oferece acesso a conteúdos sob demanda e canais ao vivo para uso pessoal." in dialog.texts())
        dialog.views().filterIsInstance<CheckBox>().single().performClick()
        dialog.views().filterIsInstance<Button>().first { it.text == "Aceitar e continuar" }.performClick()
        settle { !dialog.isShowing }
        assertFalse(dialog.isShowing)

        shell.pause().resume()
        assertSame(dialog, termsDialog())

        app.getSharedPreferences("zalrevan_terms_confirmed", Context.MODE_PRIVATE).edit().clear().commit()
        shell.pause().resume()
        settle { termsDialog().let { it !== dialog && it?.isShowing == false } }
        assertFalse(termsDialog()!!.views().any { it is CheckBox && it.visibility == View.VISIBLE })
        assertTrue(app.getSharedPreferences("zalrevan_terms_confirmed", Context.MODE_PRIVATE).getBoolean("${CustomerSessionStore(app).customerId()}", false))
    }

    @Test
    fun aDocumentThatCannotLoadKeepsTheGateWithRetry() {
        val token = signIn()
        runBlocking { CustomerApiGateway.logout(token) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle { termsDialog()?.texts()?.any { it.startsWith("Não foi possível carregar") } == true }
        val dialog = termsDialog()!!
        assertTrue(dialog.isShowing)
        assertTrue(dialog.views().any { it is Button && it.text == "Tentar novamente" && it.visibility == View.VISIBLE })
    }
}
