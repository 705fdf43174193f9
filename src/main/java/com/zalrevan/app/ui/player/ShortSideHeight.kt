/*
 * Gives the shorter side of a Format in pixels, so a portrait 1080x1920 video counts as 1080.
 */
package com.zalrevan.app.ui.player

import androidx.media3.common.Format
import kotlin.math.min

internal object ShortSideHeight : Function1<Format, Int?> {
    override fun invoke(format: Format): Int? {
        val width = format.width
        val height = format.height
        // Format.NO_VALUE (-1) or zero in either dimension gives null instead of a size.
        return if (width > 0 && height > 0) min(width, height) else null
    }
}
