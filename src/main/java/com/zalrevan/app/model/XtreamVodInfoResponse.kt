/*
 * Holds a get_vod_info answer: the movie's details under "info" (XtreamVodInfo). An answer without
 * "info" gives null, which callers record as a missing movie and never cache.
 */
package com.zalrevan.app.model

data class XtreamVodInfoResponse(
    val info: XtreamVodInfo? = null
)
