/*
 * Keeps the home screen's rows filled: it loads subcategory rails through a single worker that
 * reads a bounded channel, refreshes and restores the "today's games" row, rebuilds the personal
 * sections, and fills server rails that arrived empty. Loading state lives in shared key sets and
 * timestamp maps read on `SystemClock.elapsedRealtime()` time. Failures set a 30-second retry
 * time, and a forced refresh within 5 minutes of a validation is skipped. Every path publishes
 * only while tab 0 is selected and no drawer category is pending. `pauseBackgroundWork` cancels
 * and nulls each job so that the guards on active jobs let the work start again later.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.util.PerformanceTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// This file shows part 7 of 10 of the HomeViewModel class: the subcategory loading,
// today's games, personal sections, and the job cancellation used when background work is paused.
// Members used here that are declared in other parts:
//   fun publishServerDrivenSections()
//   fun publishSectionsIfChanged()
//   private fun cancelVirtualRailWork()
//   private fun cancelHomeSubcategoryWork()
//   fun sanitizeContents(contents: List<Content>, deduplicate: Boolean): List<Content>
//   fun normalizeHomeCategoryType(type: String): String?
//   fun subcategoryKey(type: String, categoryId: Int): String
//   class SubcategoryLoadRequest
class HomeViewModel(
    application: Application
) : AndroidViewModel(application) {
    private var categoryFullJob: Job? = null
    private var categorySyncJob: Job? = null
    private var coreSyncJob: Job? = null
    private var subcategoryChannel: Channel<SubcategoryLoadRequest>? = null
    private var subcategoryWorkerJob: Job? = null
    private var subcategoryPersistJob: Job? = null
    private var todayGamesJob: Job? = null
    private var personalJob: Job? = null
    /**
     * Holds at most 10 sanitized items per subcategory key. A `LinkedHashMap` keeps keys in
     * insertion order.
     */
    private val subcategoryContents = LinkedHashMap<String, List<Content>>()
    private val loadedSubcategoryKeys = HashSet<String>()

    /**
     * Keys whose last load timed out, threw or returned nothing without a forced refresh. A key is
     * cleared on success or when it is enqueued again.
     */
    private val failedSubcategoryKeys = HashSet<String>()


    /**
     * Keys that are queued or being loaded. This set blocks duplicate requests until
     * `loadSubcategory`'s finally block removes the key.
     */
    private val loadingSubcategoryKeys = HashSet<String>()

    /**
     * Elapsed-realtime time before which a key may not be enqueued again. It is set to failure
     * time plus 30000 ms.
     */
    private val subcategoryRetryAtMs = HashMap<String, Long>()

    /**
     * Elapsed-realtime time of the last load that ended with content or with a confirmed empty
     * result. A forced refresh uses it to skip keys checked within 300000 ms.
     */
    private val subcategoryValidatedAtMs = HashMap<String, Long>()
    private var homeRecoveryJob: Job? = null
    private var todayGamesRestoreJob: Job? = null
    private var todayGamesDelayJob: Job? = null
    private var categoryPreviewJob: Job? = null
    private var featuredJob: Job? = null
    private var homePublishJob: Job? = null
    private var liveEpgJob: Job? = null
    private var loadDataJob: Job? = null
    private var missingCuratedJob: Job? = null
    private var periodicSyncJob: Job? = null
    private var persistJob: Job? = null
    private var drawerCategoryPending = false
    private var fullCategoryLoaded = false
    private var fullCategoryLoading = false
    /**
     * Zero until the first successful today's-games load. This makes the first non-forced refresh
     * pass the 180-second throttle as long as the cache is empty.
     */
    private var lastTodayGamesRefreshAtMs = 0L
    private var selectedTab = 0
    private var visibleCategoryCount = 0
    private val watchProgressStore = WatchProgressStore(application)
    private val myListStore = MyListStore(application)
    private val _categoryContent = MutableLiveData<List<Content>>()
    private var todayGamesCache: List<Content> = emptyList()
    private var serverHomeSections: List<HomeSection> = emptyList()
    /**
     * One loading job per server section key. An active entry stops a second request for the same
     * rail.
     */
    private val serverRailJobs = HashMap<String, Job>()
    private val serverRailRetryAtMs = HashMap<String, Long>()
    private var fullCategoryContent: List<Content> = emptyList()

    /**
     * Starts only when the section is keyed, empty, not already loading, past its retry time, and
     * still empty in `serverHomeSections`. The matching sections are flagged as loading and
     * published before the fetch, so the rail shows its loading state first.
     */
    private fun requestEmptyServerRail(section: HomeSection) {
        val key = section.serverSectionKey?.takeIf(String::isNotBlank) ?: return
        if (drawerCategoryPending || section.contents.isNotEmpty()) return
        if (serverRailJobs[key]?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        if (now < (serverRailRetryAtMs[key] ?: 0L)) return
        if (serverHomeSections.none { it.serverSectionKey == key && it.contents.isEmpty() }) return

        val updated = ArrayList<HomeSection>(serverHomeSections.size)
        for (current in serverHomeSections) {
            if (current.serverSectionKey == key) {
                updated.add(current.copy(isRailLoading = true, isRailFailed = false))
            } else {
                updated.add(current)
            }
        }
        serverHomeSections = updated
        publishServerDrivenSections()
        // The job is started lazily so it is stored in `serverRailJobs` before its body runs,
        // because a start on the main dispatcher can run the body at once.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            loadEmptyServerRail(key)
        }
        serverRailJobs[key] = job
        job.start()
    }

    private fun enqueueSubcategory(
        category: Category,
        forceRefresh: Boolean = false
    ) {
        val type = normalizeHomeCategoryType(category.type) ?: return
        val key = subcategoryKey(type, category.id)
        // A key that is already loading is always skipped. A loaded key is skipped unless the
        // refresh is forced.
        if (!forceRefresh && key in loadedSubcategoryKeys || key in loadingSubcategoryKeys) return
        val now = SystemClock.elapsedRealtime()
        val validatedAt = subcategoryValidatedAtMs[key]
        // A forced refresh is dropped if the key was validated less than 5 minutes ago. For
        // example, a key validated at 1000000 ms and forced at 1200000 ms returns here, because
        // 200000 < 300000.
        if (
            forceRefresh &&
            validatedAt != null &&
            now - validatedAt < 300000L
        ) {
            return
        }
        if (now < (subcategoryRetryAtMs[key] ?: 0L)) return

        // The key is marked as loading before `trySend`. If the send fails because the channel is
        // full (8 slots) or missing, the key is released at once so a later call can retry it.
        failedSubcategoryKeys.remove(key)
        loadingSubcategoryKeys.add(key)
        startSubcategoryWorker()
        if (
            subcategoryChannel?.trySend(
                SubcategoryLoadRequest(
                    category = category,
                    forceRefresh = forceRefresh
                )
            )?.isSuccess != true
        ) {
            loadingSubcategoryKeys.remove(key)
        }
    }

    /**
     * Creates a new 8-slot channel and worker only when no worker is active. Requests sent while
     * the worker runs go into its existing channel.
     */
    private fun startSubcategoryWorker() {
        if (subcategoryWorkerJob?.isActive == true) return
        val channel = Channel<SubcategoryLoadRequest>(capacity = 8)
        subcategoryChannel = channel
        subcategoryWorkerJob = viewModelScope.launch {
            processSubcategoryRequests(channel)
        }
    }

    private suspend fun loadSubcategory(request: SubcategoryLoadRequest) {
        val category = request.category
        val type = normalizeHomeCategoryType(category.type) ?: return
        val key = subcategoryKey(type, category.id)
        try {
            // A fetch slower than 1200 ms gives null. It is then treated as a failure: the key is
            // marked failed and blocked for 30 s, so a timeout at 10000 ms allows a retry only
            // from 40000 ms.
            val result = withTimeoutOrNull(1200L) {
                ContentRepository.loadedHomeSubcategory(
                    type = type,
                    category = category,
                    forceRefresh = request.forceRefresh
                )
            } ?: run {
                failedSubcategoryKeys.add(key)
                subcategoryRetryAtMs[key] = SystemClock.elapsedRealtime() +
                    30000L
                PerformanceTrace.event("home_subcategory_timeout", "key=$key")
                return
            }
            // Items are deduplicated and sanitized first and then capped at 10, so the cap counts
            // only usable items.
            val limited = sanitizeContents(result, deduplicate = true).take(10)
            if (limited.isNotEmpty()) {
                subcategoryContents[key] = limited
                loadedSubcategoryKeys += key
                subcategoryValidatedAtMs[key] = SystemClock.elapsedRealtime()
                failedSubcategoryKeys.remove(key)
                subcategoryRetryAtMs.remove(key)
                scheduleSubcategoryPersist()
            } else if (request.forceRefresh) {
                subcategoryContents.remove(key)
                loadedSubcategoryKeys += key
                subcategoryValidatedAtMs[key] = SystemClock.elapsedRealtime()
                failedSubcategoryKeys.remove(key)
                subcategoryRetryAtMs.remove(key)
                scheduleSubcategoryPersist()
            } else {
                failedSubcategoryKeys.add(key)
                subcategoryRetryAtMs[key] = SystemClock.elapsedRealtime() +
                    30000L
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failedSubcategoryKeys.add(key)
            subcategoryRetryAtMs[key] = SystemClock.elapsedRealtime() +
                30000L
        } finally {
            // This runs on every outcome, including a timeout return and cancellation, so the key
            // never stays in the loading set.
            loadingSubcategoryKeys.remove(key)
            if (selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    private fun scheduleSubcategoryPersist() {
        // Any persist job that is still running is cancelled, so bursts of successful loads leave
        // only the newest persist job running.
        subcategoryPersistJob?.cancel()
        subcategoryPersistJob = viewModelScope.launch {
            ContentRepository.persistSubcategoryCache()
        }
    }

    private fun scheduleTodayGamesRefresh(
        force: Boolean,
        delayMs: Long = 700L
    ) {
        // Debounces today's-games refreshes. While a delay job is pending, later calls are
        // ignored, including forced ones. After the delay, the tab and drawer checks run again
        // because the state may have changed.
        if (selectedTab != 0 || drawerCategoryPending) return
        if (todayGamesDelayJob?.isActive == true) return
        todayGamesDelayJob = viewModelScope.launch {
            delay(delayMs.coerceAtLeast(0L))
            if (selectedTab != 0 || drawerCategoryPending) return@launch
            // Without force, the call stops if a fetch is already running or any cached games
            // exist. `refreshTodayGames` then adds its own time throttle.
            if (
                !force &&
                (todayGamesJob?.isActive == true || todayGamesCache.isNotEmpty())
            ) {
                return@launch
            }
            refreshTodayGames(force)
        }
    }

    private fun refreshTodayGames(force: Boolean) {
        if (selectedTab != 0 || drawerCategoryPending) return
        if (todayGamesJob?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        // A non-forced refresh with a filled cache waits 180000 ms. For example, a refresh at
        // 100000 ms blocks non-forced calls until 280000 ms.
        if (
            !force &&
            todayGamesCache.isNotEmpty() &&
            now - lastTodayGamesRefreshAtMs < 180000L
        ) {
            return
        }

        todayGamesJob = viewModelScope.launch {
            val contents = try {
                sanitizeContents(ContentRepository.loadTodayGames(), deduplicate = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return@launch
            } finally {
                // The field is cleared only if it still points at this coroutine, so a newer job
                // stored meanwhile is not lost.
                if (todayGamesJob === this.coroutineContext[Job]) {
                    todayGamesJob = null
                }
            }
            // Cancellation after the fetch has returned still prevents the cache update and
            // publish.
            if (!isActive) return@launch
            lastTodayGamesRefreshAtMs = SystemClock.elapsedRealtime()
            todayGamesCache = contents
            ContentRepository.persistLaunchCacheAsync()
            // An empty result still replaces the cache and refresh time but does not trigger a
            // publish.
            if (contents.isNotEmpty() && selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    // Primeira renderização do "Jogos de hoje" a partir do endpoint cacheado,
    // em paralelo com refreshTodayGames().
    private fun restoreTodayGamesFirstFrame() {
        if (todayGamesCache.isNotEmpty()) return
        if (todayGamesRestoreJob?.isActive == true) return
        // Needs a non-null, non-blank `ApiClient.username`. Otherwise no first-frame restore is
        // attempted.
        val username = (
            ApiClient.username
                ?: return
            )
            .takeIf(String::isNotBlank)
            ?: return
        todayGamesRestoreJob = viewModelScope.launch {
            val contents = try {
                sanitizeContents(
                    ContentRepository.loadTodayGamesFirstFrame(username, allowNetwork = true),
                    deduplicate = true
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return@launch
            } finally {
                if (todayGamesRestoreJob === coroutineContext[Job]) {
                    todayGamesRestoreJob = null
                }
            }
            if (!isActive) return@launch
            // So publica se o canonical ainda nao populou (evita corrida perdida).
            if (todayGamesCache.isNotEmpty()) return@launch
            // An empty first-frame result leaves the cache empty, so the refresh path can still
            // fill it.
            if (contents.isEmpty()) return@launch
            todayGamesCache = contents
            if (selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    fun refreshPersonalSections() {
        if (selectedTab != 0 || drawerCategoryPending) return
        // Only one personal-sections job runs at a time. Callers that need fresh data must cancel
        // `personalJob` first, as `removeFromPersonalSection` does.
        if (personalJob?.isActive == true) return

        personalJob = viewModelScope.launch {
            val cachedSections = try {
                personalHomeSectionsFromCache()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                return@launch
            }
            if (!isActive) return@launch
            // The cached sections are stored locally and handed to `ContentRepository` before
            // publishing. An exception while reading the cache leaves the previous sections in
            // place.
            personalSections = cachedSections
            ContentRepository.publishPersonalSectionsAsync(cachedSections)
            if (selectedTab == 0 && !drawerCategoryPending) {
                publishSectionsIfChanged()
            }
        }
    }

    fun removeFromPersonalSection(sectionName: String, content: Content) {
        // Only the two exact section names map to a store. Any other name removes nothing and
        // skips the refresh.
        val removed = when (sectionName) {
            "Continuar assistindo" -> {
                watchProgressStore.remove(content)
                true
            }
            "Favoritos" -> {
                myListStore.remove(content)
                true
            }
            else -> false
        }
        if (!removed) return
        // The running job is cancelled and cleared so the active-job guard in
        // `refreshPersonalSections` does not block the rebuild after removal.
        personalJob?.cancel()
        personalJob = null
        refreshPersonalSections()
    }

    /**
     * Each job is cancelled and its field set to null, so the active-job checks elsewhere allow
     * new work after resuming. When `forPlayback` is true,
     * `ContentRepository.prioritizePlayback()` is called right after the personal job is stopped.
     */
    fun pauseBackgroundWork(forPlayback: Boolean = false) {
        missingCuratedJob?.cancel()
        missingCuratedJob = null
        personalJob?.cancel()
        personalJob = null
        // Prioridade ao playback.
        if (forPlayback) ContentRepository.prioritizePlayback()
        loadDataJob?.cancel()
        loadDataJob = null
        homePublishJob?.cancel()
        homePublishJob = null
        persistJob?.cancel()
        persistJob = null
        homeRecoveryJob?.cancel()
        homeRecoveryJob = null
        categoryPreviewJob?.cancel()
        categoryPreviewJob = null
        categoryFullJob?.cancel()
        liveEpgJob?.cancel()
        liveEpgJob = null
        todayGamesJob?.cancel()
        todayGamesJob = null
        todayGamesDelayJob?.cancel()
        todayGamesDelayJob = null
        todayGamesRestoreJob?.cancel()
        todayGamesRestoreJob = null
        categorySyncJob?.cancel()
        categorySyncJob = null
        coreSyncJob?.cancel()
        coreSyncJob = null
        periodicSyncJob?.cancel()
        periodicSyncJob = null
        categoryFullJob = null
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        featuredJob?.cancel()
        featuredJob = null
        fullCategoryLoading = false
        // A partly expanded category list is cut back to what the `LiveData` shows and marked not
        // fully loaded. For example, 120 loaded items with 40 visible, where the `LiveData` holds
        // those 40, become a list of 40 with a count of 40.
        if (fullCategoryContent.size > visibleCategoryCount) {
            fullCategoryContent = _categoryContent.value.orEmpty()
            visibleCategoryCount = fullCategoryContent.size
            fullCategoryLoaded = false
        }
    }
}
