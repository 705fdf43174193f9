/*
 * Shows the football agenda in a SportsCenterView and opens a chosen game's live stream in
 * PlayerActivity. The agenda first paints whatever ScreenApiGateway has cached, then reloads on
 * create, on resume and every 30 seconds while visible. Watching a game asks the gateway to rank
 * the game's channels and tries each in turn until one yields a non-blank stream URL, behind a
 * cancellable progress dialog. The loading and opening flags keep these flows from overlapping, so
 * no reload starts while a stream is being opened.
 */
package com.zalrevan.app.ui.sports

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.zalrevan.app.data.FootballChannel
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

open class FootballAgendaActivity : TvActivity() {
    private val handler = Handler(Looper.getMainLooper())
    // Silently reloads the agenda every 30 seconds while the screen is visible.
    private val tick = object : Runnable { override fun run() { load(true); handler.postDelayed(this, 30_000) } }
    private lateinit var agenda: SportsCenterView
    private var loading = false
    /**
     * Stays set for the whole channel-resolution flow, blocking new play attempts and agenda
     * reloads until play()'s finally block clears it.
     */
    private var opening = false
    private var openingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        agenda = SportsCenterView(this)
        agenda.selectedLeague = savedInstanceState?.getString("league") ?: "Todos"
        agenda.onBack = { finish() }
        agenda.onRefresh = { load() }
        agenda.onDetails = { game -> startActivity(Intent(this, FootballDetailsActivity::class.java).putExtra("game", Gson().toJson(game))) }
        agenda.onChooseGame = { game -> play(game.channels.orEmpty(), game.id) }
        setContentView(agenda)
        // Renders the cached agenda as stale straight away, so the screen isn't empty while load()
        // fetches fresh data.
        ScreenApiGateway.cachedSportsAgenda()?.let { agenda.render(it.items.orEmpty(), true) }
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) { outState.putString("league", agenda.selectedLeague); super.onSaveInstanceState(outState) }
    /**
     * On first start the load() call here returns early, because the load() in onCreate has
     * already set loading. Removing the tick before posting it keeps at most one timer pending.
     */
    override fun onResume() { super.onResume(); if (::agenda.isInitialized) load(); handler.removeCallbacks(tick); handler.postDelayed(tick, 30_000) }
    override fun onDestroy() {
        if (::agenda.isInitialized) agenda.dispose()
        super.onDestroy()
    }
    override fun onPause(){ handler.removeCallbacks(tick); super.onPause() }

    protected open fun load(silent: Boolean = false) {
        if (loading || opening) return
        loading = true
        if (!silent) agenda.loading(true)
        lifecycleScope.launch {
            try {
                val response = ScreenApiGateway.footballAgenda()
                // A null or disabled response counts as a failure: silent ticks only mark the data
                // already shown as stale, while user-visible loads show the unavailable state.
                if (response?.enabled == true) agenda.render(response.items.orEmpty(), response.stale)
                else if (silent) agenda.stale() else agenda.unavailable()
            } catch (cause: CancellationException) {
                // Rethrown so that a cancelled scope isn't reported as an unavailable agenda.
                throw cause
            } catch (error: Exception) {
                if (silent) agenda.stale() else agenda.unavailable()
            } finally {
                loading = false
                if (!silent) agenda.loading(false)
            }
        }
    }

    protected fun play(channels: List<FootballChannel>, gameId: String) {
        if (opening) return
        opening = true
        val started = PerformanceTrace.now()
        PerformanceTrace.event("sports_watch_clicked", "game=$gameId")
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Abrindo transmissão")
            .setMessage("Verificando o canal desta partida…")
            .setNegativeButton("Cancelar") { _, _ -> openingJob?.cancel() }
            .setOnCancelListener { openingJob?.cancel() }
            .create()
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        openingJob = lifecycleScope.launch {
            try {
                // Each channel gets 8 seconds and the whole search gets 25. If every channel
                // hangs, the first two use 16 seconds, the third is cut off after 9, and result is
                // null.
                val result = withTimeoutOrNull(25_000) {
                    rankedChannels(channels, gameId).firstNotNullOfOrNull { channel ->
                        withTimeoutOrNull(8_000) { resolveChannel(channel) }
                            ?.takeIf { it.isNotBlank() }
                            ?.let { channel to it }
                    }
                }
                dialog.dismiss()
                // Logs channel 0 when no channel resolved.
                PerformanceTrace.mark("sports_watch_resolved", started, "channel=${result?.first?.id ?: 0}")
                if (result == null || result.second.isBlank()) {
                    showPlaybackError(channels, gameId)
                    return@launch
                }
                val (channel, url) = result
                startActivity(Intent(this@FootballAgendaActivity, PlayerActivity::class.java).apply {
                    putExtra("extra_video_url", url)
                    putExtra("extra_title", channel.name)
                    putExtra("extra_content_id", channel.id)
                    putExtra("extra_content_type", "LIVE")
                    putExtra("extra_content_title", channel.name)
                })
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                PerformanceTrace.error("sports_watch_failed", error)
                dialog.dismiss()
                showPlaybackError(channels, gameId)
            } finally {
                dialog.dismiss()
                // Clearing the flag here lets the retry button and later reloads run again,
                // whether the attempt succeeded, failed or was cancelled.
                opening = false
            }
        }
    }

    private fun showPlaybackError(channels: List<FootballChannel>, gameId: String) {
        // Skips the dialog when the result arrives after the screen has begun closing.
        if (isFinishing || isDestroyed) return
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Não foi possível abrir a transmissão")
            .setMessage("Não conseguimos confirmar e abrir o canal agora. Tente novamente em instantes.")
            .setPositiveButton("Tentar novamente") { _, _ -> play(channels, gameId) }
            .setNegativeButton("Voltar", null)
            .show()
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).requestFocus()
    }

    /**
     * Open so subclasses can rank channels differently. A null selection yields an empty list,
     * which makes play() show the error dialog.
     */
    protected open suspend fun rankedChannels(channels: List<FootballChannel>, gameId: String): List<FootballChannel> {
        val selection = ScreenApiGateway.selectFootballChannel(channels, gameId)
        return selection?.channels.orEmpty()
    }

    /**
     * Returns null when the gateway gives no result. play() also treats a blank URL as a failure.
     */
    protected open suspend fun resolveChannel(channel: FootballChannel): String? =
        ScreenApiGateway.play("live", channel.id)?.url
}
