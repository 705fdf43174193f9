/*
 * Wraps Glide calls on an ImageView so that a context which cannot serve requests yields null or
 * an emptied view instead of an exception.
 */
package com.zalrevan.app.util

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

object GlideSafety {

    fun requestManager(imageView: ImageView): RequestManager? {
        // Only IllegalArgumentException and IllegalStateException become null, which callers must
        // handle; other exceptions are rethrown.
        return runCatching { Glide.with(imageView) }
            .getOrElse { exception ->
                when (exception) {
                    is IllegalArgumentException,
                    is IllegalStateException -> null
                    else -> throw exception
                }
            }
    }

    fun clear(imageView: ImageView) {
        try {
            // Clears through the application context rather than the view's own. If that throws,
            // the drawable is removed directly.
            Glide.with(imageView.context.applicationContext).clear(imageView)
        } catch (exception: RuntimeException) {
            imageView.setImageDrawable(null)
        }
    }
}
