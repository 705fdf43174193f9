/*
 * Requesting a missing title from the shell's "Pedidos" button, against the Screen API stand-in: an
 * empty title is refused as the form says, a named one is sent and confirmed, and "Voltar ao
 * catálogo" returns to the home.
 */
package com.zalrevan.app.ui.requests

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.home.HomeFragment
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentRequestFragmentTest {
    @Test
    fun anEmptyTitleIsRefusedAndANamedOneIsConfirmed() {
        signInProviderLine()
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The button sits on the shell itself, but the form arrives as a fragment, so the test
        // waits until that fragment is added and has its view before touching it.
        shell.findViewById<View>(R.id.btnContentRequest).performClick()
        settle { shell.supportFragmentManager.fragments.any { it is ContentRequestFragment && it.view != null } }
        // Both lambdas look up the fragment and the button again on each call, so later steps see
        // whatever the form shows after each change.
        val form = { shell.supportFragmentManager.fragments.first { it is ContentRequestFragment }.requireView() }
        val send = { views(form()).filterIsInstance<Button>().first { it.text == "Enviar pedido" } }
        // Waits for the send button to be enabled, since a click on a disabled button does
        // nothing.
        settle { send().isEnabled }
        send().performClick()
        // With the field empty, the refusal shows as the EditText's error text rather than as a
        // request sent.
        assertEquals("Informe o nome do conteúdo", views(form()).filterIsInstance<EditText>().first().error)

        views(form()).filterIsInstance<EditText>().first().setText("Interestelar")
        send().performClick()
        settle { views(form()).any { it is TextView && it.text == "Pedido enviado!" } }
        views(form()).filterIsInstance<Button>().first { it.text == "Voltar ao catálogo" }.performClick()
        // The return to the catalogue is judged by the shell's last visible fragment being
        // HomeFragment.
        settle { shell.supportFragmentManager.fragments.lastOrNull { it.isVisible } is HomeFragment }
        assertTrue(shell.supportFragmentManager.fragments.last { it.isVisible } is HomeFragment)
    }
}
