/*
 * Removes the tracked canonical request for a key once it is done, whatever the outcome.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import kotlinx.coroutines.Deferred

private class CanonicalRequestCleanup(
    private val key: String,
    private val created: Deferred<List<Content>>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // The two-argument remove only drops the entry if it still maps to this deferred. A newer
        // request stored under the same key stays in place.
        ContentRepository.canonicalRequests.remove(key, created)
    }
}
