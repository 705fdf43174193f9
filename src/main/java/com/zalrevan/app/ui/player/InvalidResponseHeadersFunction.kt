/*
 * Exposes an HTTP invalid-response exception's response headers as a lazy sequence of
 * name-to-values entries.
 */
package com.zalrevan.app.ui.player

import androidx.media3.datasource.HttpDataSource

internal object InvalidResponseHeadersFunction :
    Function1<HttpDataSource.InvalidResponseCodeException, Sequence<Map.Entry<String, List<String>>>> {
    override fun invoke(exception: HttpDataSource.InvalidResponseCodeException) = exception.headerFields.entries.asSequence()
}
