/*
 * Paints a TextView's current text with a left-to-right, three-colour purple gradient spanning the
 * measured width of the text.
 */
package com.zalrevan.app.util

import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrevan.app.R

fun TextView.applyZalrevanGradient() {
    // The work is posted so that it runs after the view's text and paint are set.
    post {
        // The width is at least 1 pixel, so empty text still gives a valid gradient.
        val width = paint.measureText(text.toString()).coerceAtLeast(1f)
        paint.shader = LinearGradient(
            0f,
            0f,
            width,
            0f,
            intArrayOf(
                ContextCompat.getColor(context, R.color.cinema_purple_dark),
                ContextCompat.getColor(context, R.color.cinema_purple),
                ContextCompat.getColor(context, R.color.cinema_lilac)
            ),
            floatArrayOf(0f, 0.58f, 1f),
            Shader.TileMode.CLAMP
        )
        invalidate()
    }
}
