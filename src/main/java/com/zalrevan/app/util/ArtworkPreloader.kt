/*
 * Warms Glide's disk cache with poster artwork for a list of content in the background, with at
 * most one batch running. enqueue builds a capped list of poster URLs, cancels any earlier batch
 * and starts a download loop on the IO scope. cancel stops the current batch. Both methods are
 * synchronized, so swaps of the job never interleave.
 */
package com.zalrevan.app.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zalrevan.app.model.Content
import kotlinx.coroutines.*
import java.util.concurrent.CancellationException

object ArtworkPreloader {
    /**
     * SupervisorJob keeps one failed batch from cancelling the scope for later batches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    @Synchronized
    fun enqueue(context: Context, contents: List<Content>) {
        val appContext = context.applicationContext
        val urls = contents.asSequence()
            .mapNotNull { ArtworkUrl.poster(it.posterUrl) }
            .filter { it.startsWith("https://") || it.startsWith("http://") }
            .distinct()
            .take(24)
            .toList()
        // Only the newest batch runs, so the previous one is cancelled before its replacement is
        // launched.
        job?.cancel()
        job = scope.launch {
            try {
                // The whole batch is capped at 8 seconds, and on timeout the remaining URLs are
                // skipped without error.
                withTimeoutOrNull(8_000L) {
                    urls.forEach { url ->
                        val manager = Glide.with(appContext)
                        val target = manager.downloadOnly()
                            .load(url)
                            .priority(Priority.LOW)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .submit()
                        try {
                            // Each image gets up to 1 second, polled every 25 ms, before the loop
                            // moves on.
                            withTimeoutOrNull(1_000L) {
                                while (!target.isDone) delay(25)
                            }
                        } finally {
                            // NonCancellable ensures the Glide request is released on the main
                            // thread even when the batch is cancelled.
                            withContext(NonCancellable + Dispatchers.Main) {
                                manager.clear(target)
                            }
                        }
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than being
                // logged as a failure.
                throw exception
            } catch (exception: Exception) {
                PerformanceTrace.error("artwork_preload_failed", exception)
            }
        }
    }

    @Synchronized
    fun cancel() {
        job?.cancel()
        job = null
    }
}
