/*
 * Holds optional server address fields as strings, ports included, with two snake_case JSON keys
 * renamed.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.SerializedName

data class XtreamServerInfo(
    val url: String? = null,
    val port: String? = null,
    @SerializedName("https_port") val httpsPort: String? = null,
    @SerializedName("server_protocol") val protocol: String? = null
)
