/*
 * True only for a Media3 HttpDataSource.InvalidResponseCodeException. Null or any other object
 * gives false.
 */
package com.zalrevan.app.ui.player

import androidx.media3.datasource.HttpDataSource

internal object InvalidResponseCodeFilter : Function1<Any?, Boolean> {
    override fun invoke(throwable: Any?): Boolean = throwable is HttpDataSource.InvalidResponseCodeException
}
