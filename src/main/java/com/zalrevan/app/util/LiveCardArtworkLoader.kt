/*
 * Binds artwork into a foreground/background ImageView pair along one of three paths: logos
 * accepted by ChannelCardArtwork.isSourceLogo are set directly with padding and a colour, other
 * resource ids load through Glide with center crop, and any other non-null model loads as a bitmap
 * over a backdrop. bind always calls clear first, so a reused view never keeps padding, scale
 * type, visibility or a pending request from an earlier item. Remote bitmaps first pass through
 * RemoteArtworkDecode, which caps the decoded size, and then through RemoteArtworkFit, which crops
 * transparent margins and either fills the slot or insets the content.
 */
package com.zalrevan.app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.zalrevan.app.R
import java.security.MessageDigest
import kotlin.math.abs

object LiveCardArtworkLoader {
    fun bind(foreground: ImageView, background: ImageView, artwork: Any?) {
        clear(foreground, background)
        foreground.visibility = View.VISIBLE
        foreground.setPadding(0, 0, 0, 0)
        foreground.setBackgroundResource(android.R.color.transparent)

        // With no request manager, bind stops here, leaving the views as the reset above left
        // them, with the logo and placeholder paths skipped too.
        val glide = GlideSafety.requestManager(foreground) ?: return
        when {
            artwork is Int && ChannelCardArtwork.isSourceLogo(artwork) -> {
                background.visibility = View.GONE
                foreground.setBackgroundColor(ChannelCardArtwork.sourceLogoBackground(artwork))
                foreground.scaleType = ImageView.ScaleType.FIT_CENTER
                // Converts 10 dp to pixels; at density 2.0 this is a 20 px inset on every side.
                val inset = (10f * foreground.resources.displayMetrics.density).toInt()
                foreground.setPadding(inset, inset, inset, inset)
                foreground.setImageResource(artwork)
            }
            artwork is Int -> {
                background.visibility = View.GONE
                foreground.scaleType = ImageView.ScaleType.CENTER_CROP
                glide.load(artwork)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .centerCrop()
                    .into(foreground)
            }
            else -> {
                // The backdrop stays visible because RemoteArtworkFit leaves transparent margins
                // around inset content.
                background.visibility = View.VISIBLE
                background.scaleType = ImageView.ScaleType.FIT_XY
                background.setImageResource(R.drawable.bg_live_artwork)
                foreground.scaleType = ImageView.ScaleType.FIT_CENTER
                // The placeholder is set directly so the slot shows something at once, including
                // when artwork is null and no load starts.
                foreground.setImageResource(R.drawable.live_artwork_placeholder)

                val source = artwork
                if (source != null) {
                    glide.asBitmap()
                        .load(source)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(R.drawable.live_artwork_placeholder)
                        .error(R.drawable.live_artwork_placeholder)
                        .dontAnimate()
                        .transform(RemoteArtworkFit)
                        .downsample(RemoteArtworkDecode)
                        .into(BitmapImageViewTarget(foreground).waitForLayout())
                }
            }
        }
    }

    fun clear(foreground: ImageView, background: ImageView) {
        GlideSafety.clear(foreground)
        GlideSafety.clear(background)
        foreground.visibility = View.VISIBLE
        foreground.setImageDrawable(null)
        foreground.setPadding(0, 0, 0, 0)
        foreground.setBackgroundResource(android.R.color.transparent)
        foreground.scaleType = ImageView.ScaleType.CENTER_CROP
        background.setImageDrawable(null)
        background.setBackgroundResource(android.R.color.transparent)
        background.scaleType = ImageView.ScaleType.CENTER_CROP
        background.visibility = View.GONE
    }

    // Limits the longest decoded edge to 1536 px, never upscaling.
    private object RemoteArtworkDecode : DownsampleStrategy() {
        override fun getScaleFactor(
            sourceWidth: Int,
            sourceHeight: Int,
            requestedWidth: Int,
            requestedHeight: Int,
        ): Float {
            // The requested size is ignored. A 3072x1728 source gives 1536/3072 = 0.5, while an
            // 800x600 source gives min(1, 1.92) = 1. maxOf(1, …) keeps zero dimensions from
            // dividing by zero.
            return minOf(1f, 1_536f / maxOf(1, sourceWidth, sourceHeight))
        }

        override fun getSampleSizeRounding(
            sourceWidth: Int,
            sourceHeight: Int,
            requestedWidth: Int,
            requestedHeight: Int,
        ): SampleSizeRounding = SampleSizeRounding.QUALITY
    }

    private object RemoteArtworkFit : BitmapTransformation() {
        private val cacheKey = "com.zalrevan.tv.live-artwork-fit.v2".toByteArray(Charsets.UTF_8)

        override fun transform(
            pool: BitmapPool,
            source: Bitmap,
            outWidth: Int,
            outHeight: Int,
        ): Bitmap {
            val contentBounds = visibleBounds(source)
            val width = outWidth.coerceAtLeast(1)
            val height = outHeight.coerceAtLeast(1)
            // Pooled bitmaps may hold old pixels, which is why the output is erased to transparent
            // before anything is drawn.
            val output = pool.get(width, height, Bitmap.Config.ARGB_8888)
            output.setHasAlpha(true)
            output.eraseColor(Color.TRANSPARENT)
            // A fully transparent source yields a blank output of the slot size.
            if (contentBounds.isEmpty) return output

            // Opaque artwork matching the slot's aspect ratio fills it; anything else is inset.
            val sourceRatio = contentBounds.width().toFloat() / contentBounds.height()
            val slotRatio = width.toFloat() / height.toFloat()
            // For example, content of 1600x900 in a 320x180 slot has a ratio difference of 0, so
            // it can fill the slot; 4:3 content gives 1.333/1.778 − 1 ≈ −0.25, so it is inset.
            val shouldFillOpaqueCard = abs(sourceRatio / slotRatio - 1f) < 0.035f &&
                hasOpaqueComposition(source, contentBounds)
            val verticalFill = if (shouldFillOpaqueCard) 1f else 0.72f
            val horizontalFill = if (shouldFillOpaqueCard) 1f else 0.86f
            // The smaller factor keeps the content within its share on both axes. For a 400x400
            // inset in 320x180: 320·0.86/400 = 0.688 and 180·0.72/400 = 0.324, so the content is
            // drawn at 129.6 px square and centered.
            val scale = minOf(
                width * horizontalFill / contentBounds.width(),
                height * verticalFill / contentBounds.height(),
            )
            val drawWidth = contentBounds.width() * scale
            val drawHeight = contentBounds.height() * scale
            val target = RectF(
                (width - drawWidth) / 2f,
                (height - drawHeight) / 2f,
                (width + drawWidth) / 2f,
                (height + drawHeight) / 2f,
            )

            // Only the contentBounds region is copied, so transparent margins are cropped away.
            // Filtering smooths the scaling.
            Canvas(output).drawBitmap(
                source,
                contentBounds,
                target,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
            return output
        }

        // Bounding box of all pixels with non-zero alpha.
        private fun visibleBounds(source: Bitmap): Rect {
            // Bitmaps without alpha count as fully visible, and the pixel scan is skipped.
            if (!source.hasAlpha()) return Rect(0, 0, source.width, source.height)

            var left = source.width
            var top = source.height
            var right = -1
            var bottom = -1
            // One reused row buffer keeps memory at a single row, but the scan still reads every
            // pixel.
            val row = IntArray(source.width)
            for (y in 0 until source.height) {
                source.getPixels(row, 0, source.width, 0, y, source.width, 1)
                for (x in row.indices) {
                    if (row[x].ushr(24) == 0) continue
                    left = minOf(left, x)
                    top = minOf(top, y)
                    right = maxOf(right, x)
                    // Rows run top to bottom, so the last row with a visible pixel is the bottom
                    // edge.
                    bottom = y
                }
            }
            // right stays −1 when no pixel had alpha, which yields an empty Rect. Otherwise right
            // and bottom become exclusive through the +1.
            return if (right < left) Rect() else Rect(left, top, right + 1, bottom + 1)
        }

        private fun hasOpaqueComposition(source: Bitmap, bounds: Rect): Boolean {
            // Samples a 5x3 grid inside bounds. With a bounds width of 100, the first column is at
            // x = left + (99·0.06).toInt() = left + 5.
            val columns = floatArrayOf(0.06f, 0.28f, 0.50f, 0.72f, 0.94f)
            val rows = floatArrayOf(0.06f, 0.50f, 0.94f)
            var opaqueSamples = 0
            for (vertical in rows) {
                for (horizontal in columns) {
                    val x = bounds.left + ((bounds.width() - 1) * horizontal).toInt()
                    val y = bounds.top + ((bounds.height() - 1) * vertical).toInt()
                    if (source.getPixel(x, y).ushr(24) >= 250) opaqueSamples += 1
                }
            }
            // At least 14 of the 15 samples must have alpha ≥ 250, so a single translucent sample
            // is tolerated.
            return opaqueSamples >= 14
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update(cacheKey)
        }

        /**
         * Identity equality suits this singleton. hashCode is derived from the same key bytes that
         * feed the disk cache digest.
         */
        override fun equals(other: Any?): Boolean = other === this

        override fun hashCode(): Int = cacheKey.contentHashCode()
    }
}
