/*
 * Identifies a DLNA renderer and the control URL and service type used to send it commands, with
 * optional connection-manager endpoints.
 */
package com.zalrevan.app.cast.dlna

data class DlnaDevice(
    val id: String,
    val name: String,
    val manufacturer: String,
    val descriptionUrl: String,
    val controlUrl: String,
    val serviceType: String,
    val connectionManagerControlUrl: String? = null,
    val connectionManagerServiceType: String? = null,
)
