/*
 * Pairs a favorite's key with its content, as listed in sync responses.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class FavoriteEntry(val key: String, val item: Content)
