/*
 * Revalidates the home movie and series catalogs in the background: it checks the persisted home's
 * due flag on the IO dispatcher, waits, fetches both lists in turn, sanitizes them, updates
 * changed caches, reconciles the stored home and republishes only on the home tab. Cancellation is
 * always rethrown.
 */
package com.zalrevan.app.ui.home

import android.os.SystemClock
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Refreshes the movie and series catalogs once the persisted home is due for revalidation.
// A failed fetch leaves that catalog's cache untouched; the other one is still applied.
internal suspend fun HomeViewModel.syncCoreCatalog(username: String) {
    val shouldRevalidate = try {
        withContext(Dispatchers.IO) {
            // A missing persisted home counts as not due.
            isCoreCatalogRevalidationDue(username)
        }
    } catch (cancelled: CancellationException) {
        // Caught first because CancellationException is an Exception and would otherwise be
        // swallowed as a read failure.
        throw cancelled
    } catch (error: Exception) {
        // If the due state can't be read, revalidate anyway.
        PerformanceTrace.error("home_revalidation_state_failed", error)
        true
    }
    if (!shouldRevalidate) return

    // The attempt time is stamped after this wait, so cancelling during it records no attempt.
    delay(60_000L)
    HomeViewModel.lastServerRevalidationAttemptAtMs = SystemClock.elapsedRealtime()
    try {
        repository.ensureAuthenticated()
        val movies = try {
            repository.refreshHomeMovies(10)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            PerformanceTrace.error("home_movie_sync_failed", error)
            null
        }
        // Series are fetched even when the movie fetch failed.
        delay(1200L)
        val series = try {
            repository.refreshHomeSeries(10)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            PerformanceTrace.error("home_series_sync_failed", error)
            null
        }

        val safeMovies = movies?.let { sanitizeContents(it, true) }
        val safeSeries = series?.let { sanitizeContents(it, true) }
        // A list counts as changed only if it was fetched and is unequal to its cache.
        val moviesChanged = safeMovies != null && safeMovies != moviesCache
        val seriesChanged = safeSeries != null && safeSeries != seriesCache
        if (moviesChanged) moviesCache = safeMovies
        if (seriesChanged) seriesCache = safeSeries
        // Runs when either fetch succeeded, even with no change: equal movies and failed series
        // still reconcile.
        if (safeMovies != null || safeSeries != null) {
            HomeViewModel.lastServerRevalidationAtMs = SystemClock.elapsedRealtime()
            withContext(Dispatchers.IO) { markCoreCatalogRevalidated(username) }
        }
        if ((moviesChanged || seriesChanged) && selectedTab == 0 && !drawerCategoryPending) {
            publishHomeNow()
            // -1 marks a failed fetch.
            PerformanceTrace.event(
                "home_catalog_reconciled",
                "movies=${safeMovies?.size ?: -1}, series=${safeSeries?.size ?: -1}",
            )
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        // Sync failures are logged, not propagated.
        PerformanceTrace.error("home_catalog_sync_failed", error)
    }
}
