/*
 * Gives an action view (a button, a dialog button, a key of the on-screen keypad) a focus state
 * that reads from across the room with a D-pad. The view becomes focusable; while focused it grows
 * to 106% and rises 6 dp, and a Material button also gets a 2 dp white outline. Leaving focus puts
 * it back in 120 ms. The platform's grey focus overlay is turned off so only this state shows.
 */
package com.zalrevan.app.util

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import com.google.android.material.button.MaterialButton

object TvActionFocus {
    private const val FOCUSED_SCALE = 1.06f
    private const val FOCUSED_LIFT_DP = 6f
    private const val OUTLINE_DP = 2f
    private const val ANIMATION_MS = 120L

    fun install(view: View) {
        view.isFocusable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.defaultFocusHighlightEnabled = false
        val density = view.resources.displayMetrics.density
        val button = view as? MaterialButton
        // The button's own outline is restored when focus leaves.
        val restingStroke = button?.strokeWidth ?: 0
        val restingStrokeColor = button?.strokeColor
        view.setOnFocusChangeListener { focused, hasFocus ->
            val scale = if (hasFocus) FOCUSED_SCALE else 1f
            focused.animate().scaleX(scale).scaleY(scale)
                .translationZ(if (hasFocus) FOCUSED_LIFT_DP * density else 0f)
                .setDuration(ANIMATION_MS).start()
            if (button != null) {
                button.strokeWidth = if (hasFocus) (OUTLINE_DP * density).toInt() else restingStroke
                button.strokeColor = if (hasFocus) ColorStateList.valueOf(Color.WHITE) else restingStrokeColor
            }
        }
    }
}
