/*
 * Quotes a search token as an SQL string literal, doubling any embedded quotes.
 */
package com.zalrevan.app.data

import android.database.DatabaseUtils

internal object SearchConditionsEscape : (String) -> CharSequence {
    override fun invoke(token: String): CharSequence = DatabaseUtils.sqlEscapeString(token)
}
