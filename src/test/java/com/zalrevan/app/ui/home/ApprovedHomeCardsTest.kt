package com.zalrevan.app.ui.home

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The top cards the Home screen finds by their "topdark:<key>" tags and routes by key. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApprovedHomeCardsTest {
    @Test
    fun cardsAreTaggedByKeyAndRouteClicksAndTheDpad() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = LinearLayout(activity)
        val events = mutableListOf<String>()
        ApprovedHomeCards.populate(container, { events += it }, { events += "menu" }, { events += "down" }, { events += "up" })
        activity.setContentView(container)
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()

        // The TV build (application id com.zalrevan.tv) opens the row with today's games.
        assertNotNull(container.findViewWithTag<View>("topdark:today_games"))
        val animes = container.findViewWithTag<View>("topdark:animes")
        animes.performClick()
        // Keys reach the focused card, as they do from the remote.
        fun press(view: View, key: Int) = view.requestFocus() && view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        press(animes, KeyEvent.KEYCODE_DPAD_DOWN)
        press(animes, KeyEvent.KEYCODE_DPAD_UP)
        press(container.findViewWithTag("topdark:today_games"), KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(listOf("animes", "down", "up", "menu"), events)
    }
}
