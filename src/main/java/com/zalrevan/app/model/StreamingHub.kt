/*
 * Pairs a hub key and display title with its provider key.
 */
package com.zalrevan.app.model

data class StreamingHub(
    val key: String,
    val title: String,
    val providerKey: String
)
