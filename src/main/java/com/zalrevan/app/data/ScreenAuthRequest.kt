/*
 * Login request body sent as JSON; browse_only_supported is true unless set otherwise.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName

data class ScreenAuthRequest(
    val username: String,
    val password: String,
    @SerializedName("browse_only_supported") val browseOnlySupported: Boolean = true,
)
