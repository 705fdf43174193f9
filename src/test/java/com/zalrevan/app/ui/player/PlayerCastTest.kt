/*
 * The player's casting entries other than DLNA, started behind PlaybackEntitlement with Ana's trial
 * account signed in, on the stand-ins' protected episode. Mirroring: the picker's first row starts
 * the system's cast settings. Google Cast: Robolectric has no Play services, so CastContext cannot
 * be had and no Cast device can exist; the test follows the code to its hand-over, the picker's
 * Google Cast action clicking the MediaRouteButton, which opens the MediaRouter's route chooser
 * (the Cast framework's session would start from a route picked there).
 */
package com.zalrevan.app.ui.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ListView
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.views
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerCastTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<PlayerActivity>
    private val activity get() = controller.get()

    @Before
    fun openPlayer() {
        signInProviderLine()
        CustomerSessionStore(app).save(runBlocking { CustomerApiGateway.login("ana@zalrevan.example", "demo12345") })
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_video_url", "https://media.example/zalrevan-api/media-protected/episode/2001101.wav?kind=episode&id=2001101")
            .putExtra("extra_title", "Chegada").putExtra("extra_content_id", 2001).putExtra("extra_content_type", "SERIES")
        // Robolectric resets the platform MediaRouter after each test; a new one restores it for
        // androidx's process-wide router.
        app.getSystemService(Context.MEDIA_ROUTER_SERVICE)
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        settle { activity.binding.btnScreenMirror.hasOnClickListeners() }
    }

    @After
    fun close() {
        controller.close()
    }

    /** The rows of the TV picker the mirror button opens. */
    private fun picker(): ListView {
        activity.binding.btnScreenMirror.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ListView>().first()
    }

    @Test
    fun mirroringOpensTheSystemCastSettings() {
        val rows = picker()
        assertEquals("Espelhar tela do celular", rows.adapter.getItem(0))
        rows.performItemClick(rows.adapter.getView(0, null, rows), 0, 0)
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun googleCastHandsOverToTheMediaRouteChooser() {
        // No Play services here: CastContext is null, so the route button hides and the picker
        // offers only mirroring; the picker's Google Cast action still reaches the MediaRouter.
        assertEquals(View.GONE, activity.binding.mediaRouteButton.visibility)
        assertEquals(1, picker().adapter.count)
        ShadowDialog.getLatestDialog().dismiss()
        GoogleCastPickerAction(activity)()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag(CHOOSER) is MediaRouteChooserDialogFragment)
    }

    private companion object {
        /** The tag MediaRouteButton gives its route chooser (mediarouter 1.8.1). */
        const val CHOOSER = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment"
    }
}
