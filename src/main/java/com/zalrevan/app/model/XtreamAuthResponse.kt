/*
 * Gson fills this from the user_info and server_info JSON objects, and either may be null.
 */
package com.zalrevan.app.model

import com.google.gson.annotations.SerializedName

data class XtreamAuthResponse(
    @SerializedName("user_info") val userInfo: XtreamUserInfo?,
    @SerializedName("server_info") val serverInfo: XtreamServerInfo?
)
