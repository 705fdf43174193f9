/*
 * Holds the parsed login reply and converts it into an XtreamUserInfo for the rest of the app.
 */
package com.zalrevan.app.data

import com.google.gson.annotations.SerializedName
import com.zalrevan.app.model.XtreamUserInfo

/**
 * Normalizada para [XtreamUserInfo].
 */
data class ScreenAuthResponse(
    @SerializedName("can_play") val canPlay: Boolean = false,
    val active: Boolean = false,
    val status: String? = null,
    @SerializedName("exp_date") val expirationDate: String? = null,
    @SerializedName("is_trial") val isTrial: String? = null,
    @SerializedName("active_cons") val activeConnections: String? = null,
    @SerializedName("max_connections") val maxConnections: String? = null,
    val token: String? = null,
    @SerializedName("expires_in") val expiresIn: Long? = null,
) {
    /**
     * Builds XtreamUserInfo by position, passing dates, trial flag and connection counts through
     * unchanged as strings.
     */
    fun toXtreamUserInfo(): XtreamUserInfo {
        // The boolean active becomes 1 or 0 for the numeric field.
        val activeInt = if (active) 1 else 0
        // A present status wins even if it disagrees with active; otherwise true gives Active and
        // false gives Disabled.
        val statusLabel = status ?: if (active) "Active" else "Disabled"
        return XtreamUserInfo(
            activeInt,
            statusLabel,
            expirationDate,
            isTrial,
            activeConnections,
            maxConnections,
        )
    }
}
