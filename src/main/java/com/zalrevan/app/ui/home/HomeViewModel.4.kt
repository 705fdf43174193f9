/*
 * Drives the home screen's content load through the suspend function loadData. It first asks for a
 * single screen-API payload under a timeout, and a successful apply ends the load. If the screen
 * gateway is enabled but gives nothing usable, it shows cached content and schedules refresh and
 * recovery rather than scanning. Otherwise it checks categories, then loads movies and then
 * series, showing each rail as it arrives. The in-memory caches, categories and recovery job
 * persist between calls, while the revalidation timestamps live in the companion and are shared by
 * every instance.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        @Volatile
        private var lastServerRevalidationAtMs: Long = 0L

        /**
         * Set when a forced network load starts, whether or not it succeeds, unlike
         * lastServerRevalidationAtMs.
         */
        @Volatile
        private var lastServerRevalidationAttemptAtMs: Long = 0L

        /**
         * If the screen-API load runs past 2.5 seconds, it is abandoned and handled like a failed
         * payload.
         */
        private const val SCREEN_API_HOME_TIMEOUT_MS = 2_500L
        /**
         * Pause after the movie rail is published and before series loading begins.
         */
        private const val HOME_SECONDARY_FILL_DELAY_MS = 180L
    }

    private val context: Context = application.applicationContext

    private val cache = HomeCacheStore(context)

    private val repository = ContentRepository()

    private val recoveryMode: Boolean = false

    private val _isLoading = MutableLiveData(true)

    private val fixedTabs = appHomeTabs(
        showSeries = com.zalrevan.app.BuildConfig.SHOW_SERIES_HOME_TAB,
        isMenu = false
    )

    private val _tabs = MutableLiveData<List<String>>(fixedTabs)
    /**
     * These caches outlive single loads, so an empty or failed refresh can leave earlier content
     * in place.
     */
    private var moviesCache: List<Content> = emptyList()
    private var seriesCache: List<Content> = emptyList()
    private var todayGamesCache: List<Content> = emptyList()
    private var categories: List<Category> = emptyList()
    private var drawerCategoryPending = false
    private var homeRecoveryJob: Job? = null
    private var homeRecoveryAttempts = 0

    suspend fun loadData(homeStartedAt: Long, forceNetwork: Boolean) {
        if (forceNetwork) {
            lastServerRevalidationAttemptAtMs = SystemClock.elapsedRealtime()
        }
        try {
            // The spinner shows only when no movies or series are cached yet.
            _isLoading.value = moviesCache.isEmpty() && seriesCache.isEmpty()
            repository.ensureAuthenticated()
            _tabs.value = fixedTabs
            // withTimeoutOrNull returns null on timeout, so the check below covers both a timeout
            // and a payload applyScreenHome rejects.
            val screenHome = withTimeoutOrNull(SCREEN_API_HOME_TIMEOUT_MS) {
                cache.loadScreenHome(forceNetwork = forceNetwork)
            }
            if (screenHome != null && applyScreenHome(screenHome, homeStartedAt)) {
                homeRecoveryAttempts = 0
                homeRecoveryJob?.cancel()
                homeRecoveryJob = null
                return
            }
            // With the gateway enabled, the legacy per-section scan below never runs.
            if (ScreenApiGateway.enabled) {
                PerformanceTrace.event("home_screen_api_failed_no_legacy_scan")
                if (moviesCache.isEmpty() && seriesCache.isEmpty()) {
                    publishHomeNow(persist = false)
                }
                _isLoading.value = false
                scheduleTodayGamesRefresh(todayGamesCache.isEmpty())
                scheduleHomeRecovery()
                return
            }

            // Type strings are normalized first, so any spelling that normalizes to vod or series
            // counts.
            var includeMovies = categories.any { normalizeHomeCategoryType(it.type) == "vod" }
            var includeSeries = categories.any { normalizeHomeCategoryType(it.type) == "series" }
            // Only fetch policy categories when the known ones lack a movie or series section.
            if (!includeMovies || !includeSeries) {
                // Passes emptyList as the fallback value, and an empty result leaves the include
                // flags as they were.
                val fetchedCategories = fallbackOnFailure("home_categories", emptyList<Category>()) {
                    cache.loadPolicyCategories(forceNetwork = forceNetwork)
                }
                if (fetchedCategories.isNotEmpty()) {
                    applyServerCategorySnapshot(fetchedCategories)
                    // Recomputed from the fetched list alone, not from a merge with the earlier
                    // categories.
                    includeMovies = fetchedCategories.any { normalizeHomeCategoryType(it.type) == "vod" }
                    includeSeries = fetchedCategories.any { normalizeHomeCategoryType(it.type) == "series" }
                }
            }

            val rawMovies = loadCorePreviewWithRetry(
                "home_movies",
                forceNetwork,
                { cache.loadRawMovies() },
                { cache.loadRawMoviesFallback() }
            )
            // The raw movies are still loaded when includeMovies is false, but they are discarded.
            val freshMovies = if (includeMovies) {
                withContext(Dispatchers.Default) { buildFreshMovies(rawMovies) }
            } else {
                emptyList()
            }
            // Example: with 20 cached movies and 0 fresh, the cache keeps its 20, but an empty
            // cache takes the empty result.
            if (freshMovies.isNotEmpty() || moviesCache.isEmpty()) {
                moviesCache = freshMovies
            }
            // Movies are published straight away, so their rail can appear before the series
            // request has finished.
            if (!drawerCategoryPending && freshMovies.isNotEmpty()) {
                publishHomeNow(persist = false)
                _isLoading.value = false
                PerformanceTrace.mark(
                    "home_primary_rail_ready",
                    homeStartedAt,
                    "movies=${freshMovies.size}"
                )
                delay(HOME_SECONDARY_FILL_DELAY_MS)
            }

            val rawSeries = loadCorePreviewWithRetry(
                "home_series",
                forceNetwork,
                { cache.loadRawSeries() },
                { cache.loadRawSeriesFallback() }
            )
            val freshSeries = if (includeSeries) {
                withContext(Dispatchers.Default) { buildFreshSeries(rawSeries) }
            } else {
                emptyList()
            }
            if (freshSeries.isNotEmpty() || seriesCache.isEmpty()) {
                seriesCache = freshSeries
            }
            if (!drawerCategoryPending && freshSeries.isNotEmpty()) {
                scheduleHomePublish()
                _isLoading.value = false
            }
            // This persisting publish runs even when both lists are empty, as long as no drawer
            // category is pending.
            if (!drawerCategoryPending) {
                _isLoading.value = false
                scheduleHomePublish(persist = true)
                PerformanceTrace.mark(
                    "home_core_ready",
                    homeStartedAt,
                    "movies=${moviesCache.size}, series=${seriesCache.size}"
                )
            }
            // The revalidation time is recorded only when the forced load produced some content.
            if (forceNetwork && (moviesCache.isNotEmpty() || seriesCache.isNotEmpty())) {
                lastServerRevalidationAtMs = SystemClock.elapsedRealtime()
                ApiClient.username?.let { username ->
                    withContext(Dispatchers.IO) { cache.revalidateFromServer(username) }
                }
            }

            // Recovery counters are reset only when movies, series and categories are all present;
            // any gap schedules another attempt.
            if (moviesCache.isNotEmpty() && seriesCache.isNotEmpty() && categories.isNotEmpty()) {
                homeRecoveryAttempts = 0
                homeRecoveryJob?.cancel()
                homeRecoveryJob = null
            } else {
                scheduleHomeRecovery()
            }
            if (recoveryMode) {
                PerformanceTrace.event("home_recovery_mode_core_only")
            } else {
                scheduleMissingCurated()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            PerformanceTrace.error("home_load_failed", error)
            if (moviesCache.isEmpty() && seriesCache.isEmpty()) {
                publishHomeNow(persist = false)
            }
            _tabs.value = fixedTabs
            scheduleHomeRecovery()
        } finally {
            // Runs on every exit, including the early returns and cancellation, so the spinner
            // never stays on.
            _isLoading.value = false
        }
    }

}
