/*
 * The licence check before play, against the billing stand-in (every account unpaid): an account
 * whose trial has ended is refused from the catalogue with the app's own denial dialog, shown once
 * however often play is pressed, while an account inside its trial may play.
 */
package com.zalrevan.app.ui.trial

import android.os.Looper
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.ui.login.LoginActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlaybackEntitlementTest {
    @Before
    fun startStandins() = stubs.Standins.start()

    private fun signIn(identifier: String, password: String, line: String, linePassword: String) {
        CustomerSessionStore(RuntimeEnvironment.getApplication())
            .save(runBlocking { CustomerApiGateway.login(identifier, password) })
        ApiClient.username = line
        ApiClient.password = linePassword
    }

    @Test
    fun anEndedTrialIsRefusedWithTheDenialDialogOnce() {
        signIn("bruno@zalrevan.example", "teste12345", "bruno502", "linha502")
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(runBlocking { PlaybackEntitlement.allowFromCatalog(screen) })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val shown = ShadowDialog.getShownDialogs().size
        assertFalse(runBlocking { PlaybackEntitlement.allowFromCatalog(screen) })
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun anAccountInsideItsTrialMayPlay() {
        signIn("ana@zalrevan.example", "demo12345", "ana501", "linha501")
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(runBlocking { PlaybackEntitlement.allowFromCatalog(screen) })
    }
}
