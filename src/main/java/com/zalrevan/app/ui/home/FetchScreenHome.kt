/*
 * Fetches the ScreenHomeV8 bundle from the repository, passing forceNetwork straight through.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.data.ScreenHomeV8Response

internal suspend fun HomeViewModel.fetchScreenHome(forceNetwork: Boolean): ScreenHomeV8Response? = repository.getScreenHomeV8Bundle(forceNetwork)
