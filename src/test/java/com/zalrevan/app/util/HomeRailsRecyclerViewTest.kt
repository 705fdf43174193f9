package com.zalrevan.app.util

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D-pad focus on the Home rails: entering at the first card, leaving upward, surviving a diff. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeRailsRecyclerViewTest {
    @Test
    fun focusEntersAtTheFirstCardLeavesUpThroughTheHandlerAndSurvivesADiff() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rails = HomeRailsRecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = Rows(3)
        }
        activity.setContentView(rails, ViewGroup.LayoutParams(1280, 720))
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        var exits = 0
        rails.setOnExitAbove { exits++; true }

        // Focus enters at the first card of the first rail, at once or when a rail reports ready.
        assertTrue(rails.focusFirstRow())
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        rails.onRowReady()
        assertEquals("0:0", rails.findFocus()?.tag)
        assertTrue(rails.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        assertEquals(1, exits)

        // A card of the second rail: up is left to the platform, the handler is not called.
        rails.findViewHolderForAdapterPosition(1)!!.itemView.findViewWithTag<View>("1:0").requestFocus()
        assertFalse(rails.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        assertEquals(1, exits)

        // The diff rebinds the focused card and the platform hands focus to the first focusable
        // view: once the diff commits, focus goes back to the rail it was on.
        rails.onSectionsChanging()
        rails.findViewHolderForAdapterPosition(0)!!.itemView.findViewWithTag<View>("0:0").requestFocus()
        rails.onSectionsCommitted()
        assertEquals("1:0", rails.findFocus()?.tag)
    }

    /** count rails of four focusable cards each; ids are stable per rail. */
    private class Rows(private val count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        init { setHasStableIds(true) }
        override fun getItemCount() = count
        override fun getItemId(position: Int) = position.toLong()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = LinearLayout(parent.context).apply { layoutParams = RecyclerView.LayoutParams(1280, 200) }
            row.addView(RecyclerView(parent.context).apply { layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false) }, LinearLayout.LayoutParams(1280, 200))
            return object : RecyclerView.ViewHolder(row) {}
        }
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            ((holder.itemView as ViewGroup).getChildAt(0) as RecyclerView).adapter = Cards(position)
        }
    }

    private class Cards(private val row: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = 4
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            View(parent.context).apply { isFocusable = true; layoutParams = RecyclerView.LayoutParams(200, 180) },
        ) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder.itemView.tag = "$row:$position"
        }
    }
}
