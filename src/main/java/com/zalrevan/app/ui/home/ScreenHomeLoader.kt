/*
 * Requests the home screen bundle with count 10, handing forceNetwork straight to the repository.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ScreenHomeResponse

internal class ScreenHomeLoader(
    private val model: HomeViewModel,
    private val forceNetwork: Boolean
) {
    suspend fun load(): ScreenHomeResponse? = model.repository.getScreenHomeBundle(
        10,
        forceNetwork
    )
}
