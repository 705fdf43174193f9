/*
 * A predicate object that matches content whose type is LIVE.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType

internal object LiveContentFilter : (Content) -> Boolean {
    override fun invoke(it: Content): Boolean = it.type == ContentType.LIVE
}
