package com.zalrevan.app.data

/**
 * A page of catalog items plus catalog scroll metadata.
 */
data class CatalogWindow<T>(
    val items: List<T>,
    val nextOffset: Int,
    val hasMore: Boolean,
    val version: Long,
    val restarted: Boolean = false,
)
