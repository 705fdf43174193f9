/*
 * Private suspend wrapper that forwards type, id and nullable expectedTmdb unchanged to play.
 */
package com.zalrevan.app.data

private suspend fun ScreenApiService.requestPlay(
    type: String,
    id: Int,
    expectedTmdb: Int?,
): ScreenPlayResponse = play(type, id, expectedTmdb)
