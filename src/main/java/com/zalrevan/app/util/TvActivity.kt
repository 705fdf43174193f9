/*
 * Base class of the app's screens. On a TV (no touch screen) every focusable view that does not
 * style its own focus gets the same highlight: it grows to 105% and rises while focused, and returns
 * when focus leaves. Views tagged "zalrevan:self_styled_focus" draw their own focus and are skipped,
 * and so are views that already have a focus listener of their own.
 */
package com.zalrevan.app.util

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

open class TvActivity : AppCompatActivity() {

    override fun onContentChanged() {
        super.onContentChanged()
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.let(::installFocusHighlight)
    }

    private fun installFocusHighlight(view: View) {
        if (view.tag == SELF_STYLED_FOCUS_TAG) return
        if (view.isFocusable && view.onFocusChangeListener == null) {
            view.setOnFocusChangeListener { focused, hasFocus ->
                val scale = if (hasFocus) FOCUSED_SCALE else 1f
                focused.animate().scaleX(scale).scaleY(scale).translationZ(if (hasFocus) FOCUSED_LIFT_PX else 0f)
                    .setDuration(FOCUS_ANIMATION_MS).start()
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) installFocusHighlight(view.getChildAt(i))
    }

    private companion object {
        const val SELF_STYLED_FOCUS_TAG = "zalrevan:self_styled_focus"
        const val FOCUSED_SCALE = 1.05f
        const val FOCUSED_LIFT_PX = 8f
        const val FOCUS_ANIMATION_MS = 120L
    }
}
