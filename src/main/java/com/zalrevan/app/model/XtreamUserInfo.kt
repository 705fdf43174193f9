/*
 * Holds account status from JSON. Only auth is numeric and defaults to 0; expiry, trial flag and
 * connection counts stay strings that callers must parse.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.SerializedName

data class XtreamUserInfo(
    val auth: Int = 0,
    val status: String? = null,
    @SerializedName("exp_date") val expirationDate: String? = null,
    @SerializedName("is_trial") val isTrial: String? = null,
    @SerializedName("active_cons") val activeConnections: String? = null,
    @SerializedName("max_connections") val maxConnections: String? = null,
    @SerializedName("allowed_output_formats") val allowedOutputFormats: List<String>? = null
)
