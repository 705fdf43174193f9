/*
 * Keeps at most one background stream resolution, keyed by id, tmdbId and movieGroup. warm starts
 * or reuses it, take waits for and consumes it, and clear cancels it. A live request for the same
 * content younger than 5_000 ms is reused. Anything older, cancelled or for other content is
 * cancelled and restarted.
 */
package com.zalrevan.app.ui.player

import com.zalrevan.app.model.Content

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/** Resolves the selected movie's stream in the background so it can be taken later. */
class MovieVersionPreparation(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val resolve: suspend (Content) -> String?
) {
    private var entry: Entry? = null

    fun warm(content: Content) {
        val identity = "${content.id}:${content.tmdbId}:${content.movieGroup}"
        val current = entry
        // If the clock goes backwards, the age is negative and falls outside 0..5_000, which
        // forces a fresh request.
        if (current?.identity == identity && now() - current.started in 0..5_000 &&
            current.request.isCancelled.not()
        ) return
        clear()
        entry = Entry(identity, now(), scope.async {
            // Cancellation is rethrown so the coroutine ends as cancelled. Any other exception
            // becomes a null result.
            try { resolve(content) }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) { null }
        })
    }

    suspend fun take(content: Content): String? {
        warm(content)
        val ready = entry ?: return null
        // The entry is cleared only if no later warm replaced it during the await, so a newer
        // request survives.
        return try { ready.request.await() } finally { if (entry === ready) entry = null }
    }

    fun clear() {
        entry?.request?.cancel()
        entry = null
    }

    private data class Entry(
        val identity: String,
        val started: Long,
        val request: Deferred<String?>
    )
}
