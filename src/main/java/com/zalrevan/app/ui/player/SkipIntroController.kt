/*
 * Shows a skip-intro button for the current episode and seeks to the intro end when the button is
 * pressed. Each update stores position, duration and the enabled flag. A new source key cancels
 * the pending marker fetch, clears the range, hides the button and starts a new fetch on the
 * lifecycle scope. Later updates show or hide the button from the fetched range.
 */
package com.zalrevan.app.ui.player

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import com.zalrevan.app.data.ScreenApiGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class SkipIntroController(
    private val button: TextView,
    private val scope: LifecycleCoroutineScope,
    private val seek: (Long) -> Unit,
    private val restoreFocus: () -> Unit,
) {
    private var range: IntroRange? = null
    private var source = ""
    private var position = 0L
    private var duration = 0L
    private var allowed = false
    private var job: Job? = null

    init {
        button.setOnClickListener {
            // Uses the values stored by the latest update, and does nothing until a range has
            // arrived.
            val current = range ?: return@setOnClickListener
            if (allowed && current.visible(position, duration)) {
                seek(current.end)
                hide()
            }
        }
    }

    fun update(key: String, id: Int?, series: Int?, uuid: String?, pos: Long, dur: Long, enabled: Boolean) {
        position = pos; duration = dur; allowed = enabled
        if (key != source) {
            source = key; job?.cancel(); range = null; hide()
            // Fetches only with an id, or with both series and uuid; otherwise the button stays
            // hidden for this key.
            if (key.isNotBlank() && (id != null || (series != null && uuid != null))) {
                job = scope.launch {
                    // Cancellation (including the timeout) propagates; other failures leave no markers.
                    val payload = try {
                        withTimeout(5000) { ScreenApiGateway.episodeMarkers(id, series, uuid) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    // The key may have changed while the request ran, and a missing or non-numeric
                    // field gives no range.
                    if (source == key) range = runCatching { payload?.getAsJsonObject("intro")?.let { IntroRange(it["start_ms"].asLong, it["end_ms"].asLong, it["duration_ms"].asLong) } }.getOrNull()
                }
            }
        }
        if (enabled && range?.visible(pos, dur) == true) button.visibility = View.VISIBLE else hide()
    }

    private fun hide() {
        // Focus is read before hiding, so restoreFocus runs only when the button held focus.
        val hadFocus = button.hasFocus(); button.visibility = View.GONE; if (hadFocus) restoreFocus()
    }
}
