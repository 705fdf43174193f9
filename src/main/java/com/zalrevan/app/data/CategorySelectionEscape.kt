/*
 * Turns an id into a single-quoted SQL string literal with any embedded quotes doubled.
 */
package com.zalrevan.app.data

import android.database.DatabaseUtils

internal object CategorySelectionEscape : (String) -> CharSequence {
    override fun invoke(id: String): CharSequence = DatabaseUtils.sqlEscapeString(id)
}
