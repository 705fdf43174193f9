/*
 * Lists which button a hub shows in its top-right corner.
 */
package com.zalrevan.app.ui.hub

enum class HubTopRightAction { CLOSE, SEARCH }
