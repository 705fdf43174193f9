/*
 * Supplier that reads the activity's currentContent afresh on every invocation.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.model.Content

internal class CurrentContentProvider(
    private val activity: PlayerActivity
) : () -> Content {
    override fun invoke(): Content = activity.currentContent
}
