/*
 * The trial challenge (Darkzinho dialog) opened from the name on the profile screen: its challenge
 * action draws the stand-in's three invites (links rewritten to the app's invite host), support
 * opens the support chooser and plans the plans screen; a challenge the stand-in refuses is said
 * in a toast.
 */
package com.zalrevan.app.ui.trial

import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.ui.profile.ProfileActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DarkzinhoDialogTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in, opens the profile and presses the name; returns the dialog's page. */
    private fun openFromProfile(): WebView {
        stubs.Standins.start()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<android.view.View>(R.id.tvProfileUsername).performClick()
        return views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<WebView>().single()
    }

    private fun actions(web: WebView) = shadowOf(web).getJavascriptInterface("DarkActions") as DarkzinhoDialog.Bridge

    @Test
    fun theChallengeShowsTheInvitesAndItsActionsOpenSupportAndPlans() {
        val web = openFromProfile()
        actions(web).perform("challenge")
        settle { shadowOf(web).lastEvaluatedJavascript?.contains("app.example/convite/") == true }
        val drawn = shadowOf(web).lastEvaluatedJavascript
        assertTrue(drawn.startsWith("draw({\"screen\":5,"))
        assertEquals(3, Regex("https://app\\.example/convite/\\w{16}").findAll(drawn).count())

        actions(web).perform("support")
        assertEquals("WhatsApp", (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.getItem(0))
        actions(web).perform("plans")
        assertEquals(PlansActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun aChallengeTheStandInRefusesIsSaidInAToast() {
        val web = openFromProfile()
        // The session ends on the stand-in (a logout elsewhere), so the challenge request is refused.
        runBlocking { CustomerApiGateway.logout(CustomerSessionStore(app).token()!!) }
        actions(web).perform("challenge")
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Não foi possível consultar seus convites. Tente novamente.", ShadowToast.getTextOfLatestToast())
    }
}
