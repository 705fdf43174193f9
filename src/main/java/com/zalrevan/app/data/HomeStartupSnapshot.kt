/*
 * Prepares the home screen's startup data in the background for the signed-in account and hands it
 * over once. start launches an IO coroutine that loads the core catalogue and up to three category
 * shelves, then publishes them with the account key and a timestamp. consume takes that result
 * only if the account still matches and it is under 30 seconds old, and clear drops both the
 * result and any running job. Shared state is guarded by the object's monitor and marked volatile.
 */
package com.zalrevan.app.data

import android.content.Context
import android.os.SystemClock

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

object HomeStartupSnapshot {
    data class Core(
        val movies: List<Content>,
        val series: List<Content>,
        val animes: List<Content>,
        val doramas: List<Content>,
        val categories: List<Category> = emptyList(),
        val rails: Map<String, List<Content>> = emptyMap(),
    )

    private data class Prepared(
        val account: String,
        val started: Long,
        val core: Core,
    )

    /**
     * SupervisorJob keeps one failed preparation from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var prepared: Prepared? = null
    @Volatile private var prepareJob: Job? = null
    @Volatile private var preparingAccount: String? = null

    /**
     * Returns null when either credential is missing, which makes start and consume do nothing.
     */
    private fun account(): String? {
        val user = ApiClient.username ?: return null
        val pass = ApiClient.password ?: return null
        return LocalCatalogStore.accountKey("https://catalog.example/", user, pass)
    }

    @Synchronized
    fun start(context: Context) {
        val key = account() ?: return
        val user = ApiClient.username ?: return
        val app = context.applicationContext
        val current = prepared
        // Skips work while a result for this account is fresh; prepared at 10_000 ms and now
        // 35_000 gives 25_000, inside the window.
        if (current?.account == key && SystemClock.elapsedRealtime() - current.started in 0..30_000) return
        // An inactive job, such as one that timed out, no longer blocks a relaunch.
        if (preparingAccount == key && prepareJob?.isActive == true) return

        prepareJob?.cancel()
        preparingAccount = key
        prepareJob = scope.launch {
            PerformanceTrace.event("startup_prepare_begin")
            // After 8 seconds the job ends without publishing anything.
            val core = withTimeoutOrNull(8_000) {
                HomeRepository.loadStartupCore(app, key.hashCode().toLong())
            } ?: return@launch
            // Seeds differ per shelf, e.g. index 2 uses hash plus 9; empty shelves are dropped.
            val rails = core.categories.filter { it.id.toString() != "all" }.take(3).withIndex().associate { (index, category) ->
                category.id.toString() to HomeRepository.loadCategoryShelf(
                    category = category,
                    seed = key.hashCode().toLong() + index + 7L,
                    cacheClock = PlaylistRepository.cacheClock(app, key),
                )
            }.filterValues { it.isNotEmpty() }
            val ready = Core(core.movies, core.series, core.animes, core.doramas, core.categories, rails)
            synchronized(this@HomeStartupSnapshot) {
                // Only the most recently launched job may publish, so a superseded or cleared job
                // discards its work.
                if (System.identityHashCode(coroutineContext[Job]) == System.identityHashCode(prepareJob)) {
                    prepared = Prepared(key, SystemClock.elapsedRealtime(), ready)
                    preparingAccount = null
                    PerformanceTrace.event("startup_prepare_success")
                }
            }
        }
    }

    /**
     * Adia o preparo para segundo plano, sem bloquear a entrada.
     */
    suspend fun prepareForEntry(context: Context) {
        PerformanceTrace.event("login_prepare_deferred")
        start(context.applicationContext)
    }

    @Synchronized
    fun consume(): Core? {
        // The result is one-shot: it is removed even when rejected as stale.
        val current = prepared ?: return null
        prepared = null
        return current.core.takeIf {
            // Rejects data prepared for another account or older than 30 seconds.
            current.account == account() && SystemClock.elapsedRealtime() - current.started in 0..30_000
        }
    }

    @Synchronized
    fun clear() {
        prepared = null
        prepareJob?.cancel()
        prepareJob = null
        preparingAccount = null
    }
}
