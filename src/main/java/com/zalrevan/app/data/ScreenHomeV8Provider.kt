/*
 * Holds one provider entry; key defaults to providerKey when not given.
 */
package com.zalrevan.app.data

data class ScreenHomeV8Provider(
    val providerKey: String,
    val title: String,
    val key: String = providerKey
)
