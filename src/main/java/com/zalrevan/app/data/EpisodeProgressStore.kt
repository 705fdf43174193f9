/*
 * Keeps per-episode watch progress for series in a SharedPreferences file private to the current
 * account, storing each record as compact JSON. Records are keyed by series id plus season and
 * episode number, but playback reports arrive by video URL, so register writes URL alias entries
 * that point at those keys. A report for a URL with no alias yet lands under a "pending:" key.
 * Register later folds that into the episode record if it is newer, and it can also import one
 * legacy progress value. All public methods lock on one object shared by every instance.
 */
package com.zalrevan.app.data

import android.content.Context
import android.content.SharedPreferences

import com.zalrevan.app.model.Content
import com.zalrevan.app.model.Episode
import com.zalrevan.app.model.Season

import java.security.MessageDigest

import org.json.JSONObject

class EpisodeProgressStore(context: Context) {
    /**
     * Falls back to the API username, or an empty string when that is null; the account value is
     * hashed into the preferences file name.
     */
    private val account = CustomerSessionStore(context).customerId()?.toString() ?: ApiClient.username.orEmpty()
    private val prefs = context.applicationContext.getSharedPreferences("zalrevan_episode_history_${account.sha256()}", Context.MODE_PRIVATE)

    fun register(series: Content, seasons: List<Season>, legacy: WatchProgress? = null) = synchronized(lock) {
        val editor = prefs.edit()
        seasons.flatMap { it.episodes }.forEach { episode ->
            val signature = episode.videoUrl.orEmpty()
            if (signature.isNotBlank()) {
                editor.putString(alias(series, signature), key(series, episode))
                // Progress recorded before the episode was known is kept under a "pending:" key.
                val prepared = "pending:${alias(series, signature)}"
                val preparedProgress = read(prepared)
                val existing = read(key(series, episode))
                // Pending progress replaces the stored record only when its timestamp is later.
                if (preparedProgress.updatedAt > existing.updatedAt) editor.putString(key(series, episode), encode(preparedProgress))
                editor.remove(prepared)
            }
            // prefs.contains sees only committed data, not this editor's puts, so the legacy value
            // is imported only for an episode with no saved record.
            if (legacy != null && legacy.videoUrl == signature && !prefs.contains(key(series, episode))) {
                val preparedKey = "pending:${alias(series, signature)}"
                if (read(preparedKey).updatedAt > legacy.updatedAt) return@forEach
                // An episode counts as completed at 95%: a 3,600,000 ms duration needs a position
                // of 3,420,000 or more.
                val completed = legacy.positionMs >= legacy.durationMs * 95 / 100
                editor.putString(key(series, episode), encode(EpisodeProgress(legacy.positionMs, legacy.durationMs, completed, legacy.updatedAt)))
            }
        }
        editor.apply()
    }

    fun get(series: Content, episode: Episode) = synchronized(lock) { read(key(series, episode)) }

    fun toggle(series: Content, episode: Episode): EpisodeProgress = synchronized(lock) {
        val current = read(key(series, episode))
        // A completed episode resets to a fresh record; any other episode keeps its position and
        // becomes completed.
        val next = if (current.completed) EpisodeProgress(updatedAt = System.currentTimeMillis()) else current.copy(completed = true, updatedAt = System.currentTimeMillis())
        prefs.edit().putString(key(series, episode), encode(next)).apply()
        next
    }

    fun record(series: Content, url: String, position: Long, duration: Long): Unit = synchronized(lock) {
        if (series.type.name != "SERIES" || duration <= 0 || position < 0) return
        // A URL with no alias is written under the pending key, which register merges later.
        val saved = prefs.getString(alias(series, url), null) ?: "pending:${alias(series, url)}"
        // Positions under five seconds are never saved.
        if (position < 5000L) return
        val progress = EpisodeProgress(position.coerceAtMost(duration), duration, position >= duration * 95 / 100, System.currentTimeMillis())
        prefs.edit().putString(saved, encode(progress)).apply()
    }

    private fun read(key: String): EpisodeProgress = runCatching {
        val raw = prefs.getString(key, null) ?: return EpisodeProgress()
        JSONObject(raw).run {
            EpisodeProgress(optLong("p").coerceAtLeast(0), optLong("d").coerceAtLeast(0), optBoolean("c"), optLong("t"))
        }
    }.getOrDefault(EpisodeProgress())

    private fun encode(progress: EpisodeProgress) = JSONObject()
        .put("p", progress.positionMs).put("d", progress.durationMs).put("c", progress.completed).put("t", progress.updatedAt).toString()
    /**
     * Anything after '#' is dropped before hashing, so URLs that differ only in their fragment
     * share one alias.
     */
    private fun alias(series: Content, videoUrl: String) = "u:${series.id}:${videoUrl.substringBefore('#').sha256()}"
    private fun key(series: Content, episode: Episode) = "e:${series.id}:${episode.historySeason ?: episode.season}:${episode.historyEpisode ?: episode.number}"

    companion object {
        private val lock = Any()

        private fun String.sha256() = MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
        fun time(ms: Long): String {
            val s = ms.coerceAtLeast(0) / 1000
            // For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
            return if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60) else String.format("%02d:%02d", s / 60, s % 60)
        }
    }
}
