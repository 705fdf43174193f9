/*
 * Lists the three content kinds: movies, series and live.
 */
package com.zalrevan.app.model

enum class ContentType { MOVIE, SERIES, LIVE }
