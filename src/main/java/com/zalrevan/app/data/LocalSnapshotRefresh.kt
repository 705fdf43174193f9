/*
 * Reloads the canonical catalog for one type, but only when the account is the current local
 * account and playback has no priority. Failures are logged and swallowed, while cancellation is
 * passed on.
 */
package com.zalrevan.app.data

import com.zalrevan.app.util.PerformanceTrace

import java.util.concurrent.CancellationException

private suspend fun ContentRepository.localSnapshotRefresh(account: String, type: String) {
    try {
        if (localAccountKey() == account && !ContentRepository.playbackHasPriority()) {
            // Drops the stored load time for the whole-type entry before awaiting the catalog.
            ContentRepository.canonicalLoadedAtMs.remove("$type:all")
            awaitCanonicalCatalog(type)
        }
    } catch (e: CancellationException) {
        // Rethrown first so that coroutine cancellation is not swallowed by the generic catch
        // below.
        throw e
    } catch (e: Exception) {
        PerformanceTrace.error("local_catalog_refresh_failed", e, "type=$type")
    }
}
