/*
 * A predicate object that matches content with a null or blank current EPG title.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal object EmptyEpgTitleFilter : (Content) -> Boolean {
    override fun invoke(it: Content): Boolean = it.epgNowTitle.isNullOrBlank()
}
