/*
 * Invokable wrapper that runs the view model's cached home restore.
 */
package com.zalrevan.app.ui.home

private class RestoreCachedHomeCall(private val model: HomeViewModel) {
    suspend operator fun invoke() = model.restoreCachedHome()
}
