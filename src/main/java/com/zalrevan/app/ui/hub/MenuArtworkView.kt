/*
 * An ImageView that shows one MenuArtwork.Region: a rectangle cut from a larger drawable (a contact
 * sheet or a full 2172 x 724 frame). The whole drawable is set and an image matrix scales the
 * region to cover the view, centred, the way CENTER_CROP covers it with a whole image; a region of
 * 542 x 203 px in a 271 x 100 view is scaled by 0.5 and its extra 1.5 px of height is split above
 * and below. Region coordinates are the resource's own pixels, so a drawable loaded at another
 * density is mapped back through its bitmap size. showResource shows a whole drawable centre-cropped.
 * setSoftEdge fades the left 40% of the image into transparency, so art placed beside text on a
 * card blends into the card's background.
 */
package com.zalrevan.app.ui.hub

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView

class MenuArtworkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var region: MenuArtwork.Region? = null
    private var softEdge = false
    private val fadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }

    /** A null region clears the image. */
    fun show(region: MenuArtwork.Region?) {
        this.region = region
        if (region == null) {
            setImageDrawable(null)
            return
        }
        scaleType = ScaleType.MATRIX
        setImageResource(region.resource)
        applyRegion()
    }

    fun showResource(@DrawableRes res: Int) {
        region = null
        scaleType = ScaleType.CENTER_CROP
        setImageResource(res)
    }

    fun setSoftEdge(enabled: Boolean) {
        softEdge = enabled
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyRegion()
        fadePaint.shader = LinearGradient(0f, 0f, w * SOFT_EDGE_FRACTION, 0f, 0x00000000, -0x1000000, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        if (!softEdge || width == 0) {
            super.onDraw(canvas)
            return
        }
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fadePaint)
        canvas.restoreToCount(layer)
    }

    private fun applyRegion() {
        val region = region ?: return
        val drawable = drawable ?: return
        val viewWidth = width - paddingLeft - paddingRight
        val viewHeight = height - paddingTop - paddingBottom
        if (viewWidth <= 0 || viewHeight <= 0) return
        // Resource pixels to drawable units: a 2172 px bitmap drawn 1086 units wide gives 0.5.
        val bitmapWidth = (drawable as? BitmapDrawable)?.bitmap?.width ?: drawable.intrinsicWidth
        val unit = if (bitmapWidth > 0 && drawable.intrinsicWidth > 0) drawable.intrinsicWidth.toFloat() / bitmapWidth else 1f
        val regionWidth = (region.right - region.left) * unit
        val regionHeight = (region.bottom - region.top) * unit
        if (regionWidth <= 0f || regionHeight <= 0f) return
        val scale = maxOf(viewWidth / regionWidth, viewHeight / regionHeight)
        imageMatrix = Matrix().apply {
            postTranslate(-region.left * unit, -region.top * unit)
            postScale(scale, scale)
            postTranslate((viewWidth - regionWidth * scale) / 2f, (viewHeight - regionHeight * scale) / 2f)
        }
    }

    private companion object {
        const val SOFT_EDGE_FRACTION = 0.4f
    }
}
