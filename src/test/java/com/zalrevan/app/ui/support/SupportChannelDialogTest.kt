/*
 * Contacting support: the chooser offers WhatsApp and Telegram, and the picked channel's link is
 * shown (as text beside its QR code) for the phone to open.
 */
package com.zalrevan.app.ui.support

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalrevan.app.ui.login.RecoveryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric runs this class under the plain Application, not the app's own application class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportChannelDialogTest {
    /**
     * Collects the text of every TextView under a view, depth first in child order; a view that is
     * neither a TextView nor a ViewGroup adds nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }.orEmpty()

    @Test
    fun pickingAChannelShowsItsLink() {
        val screen = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        SupportChannelDialog.show(screen)
        // The chooser is an AlertDialog list of two entries; the entry at position 1 is clicked,
        // and the link then expected is TELEGRAM_URL.
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, chooser.listView.adapter.count)
        shadowOf(chooser.listView).performItemClick(1)
        // The click's follow-up runs on the main looper, so it is idled before the newest dialog,
        // the one showing the chosen link, is read.
        shadowOf(Looper.getMainLooper()).idle()
        val companion = ShadowDialog.getLatestDialog()
        assertTrue(companion.isShowing)
        assertTrue(SupportChannelDialog.TELEGRAM_URL in texts(companion.window!!.decorView))
    }
}
