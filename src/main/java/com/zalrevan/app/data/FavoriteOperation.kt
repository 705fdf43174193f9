/*
 * Describes one favorite change by operation id, key, action and optional content.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content

data class FavoriteOperation(val opId: String, val key: String, val action: String, val content: Content?)
