/*
 * Keeps a small, size-bounded "continue watching" journal in shared preferences as one JSON list.
 * Reads go through a process-wide in-memory cache that stays valid while the stored revision
 * number matches the one it was loaded with. Every write replaces the whole list under one shared
 * lock and bumps the revision. Saves can run on a single background thread, and awaitPendingWrites
 * waits for the saves queued before it. For movies, entries for different versions of the same
 * title are treated as one item when looking up, replacing, removing and listing.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.PlaybackQueueLimiter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class WatchProgressStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val episodeHistory = EpisodeProgressStore(context)

    /**
     * Sorting newest first before groupBy matters: groupBy keeps first-seen order, so groups come
     * out ordered by their newest entry, and group.first() is that newest entry. The alternate
     * versions of all entries in a group are merged, and they replace the stored list only when
     * there is more than one.
     */
    fun getContinueWatching(): List<Content> {
        return readEntries()
            .sortedByDescending { it.updatedAt }
            .groupBy { MovieVersions.key(it.content) ?: keyFor(it.content) }
            .values
            .take(MAX_ENTRIES)
            .map { group ->
                val entry = group.first()
                val versions = group
                    .flatMap { MovieVersions.members(it.content) }
                    .distinctBy { it.id }
                entry.content.copy(
                    videoUrl = entry.videoUrl,
                    movieVersions = versions.takeIf { it.size > 1 } ?: entry.content.movieVersions,
                    selectedVersionId = entry.content.selectedVersionId ?: entry.content.id
                )
            }
    }

    /**
     * The key is built with uppercase, so a type of "movie" matches stored "MOVIE" entries; the
     * lookup is by exact id only, with no version matching.
     */
    fun get(contentId: Int, contentType: String): WatchProgress? {
        val key = keyFor(contentId, contentType)
        return readEntries().firstOrNull { keyFor(it.content) == key }
    }

    /**
     * A movie matches a stored entry of the same type if any of its version ids equals the entry's
     * id, or if both share a non-null version key. Other types match by id alone. When several
     * entries match, the most recently updated one wins.
     */
    fun get(content: Content): WatchProgress? {
        val versionIds = MovieVersions.members(content).map { it.id }.toSet()
        val movieKey = MovieVersions.key(content)
        return readEntries()
            .filter {
                it.content.type == content.type && (
                    it.content.id == content.id ||
                        content.type.name == "MOVIE" && (
                            it.content.id in versionIds ||
                                movieKey != null && movieKey == MovieVersions.key(it.content)
                        )
                )
            }
            .maxByOrNull { it.updatedAt }
    }

    /**
     * Example: 30_000 of 120_000 ms gives 25. 100 of 100_000 ms computes 0 and is lifted to 1, so
     * any stored progress shows as at least 1 percent.
     */
    fun progressPercent(content: Content): Int? {
        val entry = get(content) ?: return null
        if (entry.durationMs <= 0L) return null
        return ((entry.positionMs * 100L) / entry.durationMs).toInt()
            .coerceIn(1, 100)
    }

    fun save(
        content: Content,
        videoUrl: String,
        playbackTitle: String,
        positionMs: Long,
        durationMs: Long,
        episodeUrls: List<String>? = null,
        episodeTitles: List<String>? = null,
        currentEpisodeIndex: Int = 0
    ) {
        // Live content, blank URLs, unknown durations and positions under five seconds are ignored
        // without touching any stored entry.
        if (content.type.name == "LIVE" || videoUrl.isBlank() || durationMs <= 0L) return
        if (positionMs < MINIMUM_PROGRESS_MS) return
        synchronized(sharedLock) {
        // Episode history is recorded before the journal is rewritten, and both happen under the
        // same lock.
        episodeHistory.record(content, videoUrl, positionMs, durationMs)

        val entries = readEntries()
            .toMutableList()
        val key = keyFor(content)
        val movieKey = MovieVersions.key(content)
        val versionIds = MovieVersions.members(content).map { it.id }.toSet()
        // Any older entry for the same item is dropped first, including other versions of the same
        // movie, so at most one entry per title survives.
        entries.removeAll {
            keyFor(it.content) == key ||
                content.type.name == "MOVIE" && it.content.type == content.type && (
                    it.content.id in versionIds ||
                        movieKey != null && movieKey == MovieVersions.key(it.content)
                    )
        }
        // Example: for a 100_000 ms duration the cut-off is 95_000. At 96_000 the old entry is
        // removed and nothing is added, so a finished title leaves the list.
        if (positionMs < durationMs * COMPLETED_PERCENT / 100 && positionMs >= MINIMUM_PROGRESS_MS) {
            val compactQueue = PlaybackQueueLimiter.compact(
                urls = episodeUrls,
                titles = episodeTitles,
                currentIndex = currentEpisodeIndex
            )
            entries.add(
                WatchProgress(
                    content = content.compactContent(),
                    videoUrl = videoUrl.trim().take(MAX_VIDEO_URL_CHARS),
                    playbackTitle = playbackTitle.trim().take(MAX_PLAYBACK_TITLE_CHARS),
                    positionMs = positionMs.coerceAtLeast(0L),
                    durationMs = durationMs.coerceAtLeast(0L),
                    updatedAt = System.currentTimeMillis(),
                    episodeUrls = compactQueue?.urls,
                    episodeTitles = compactQueue?.titles,
                    currentEpisodeIndex = compactQueue?.currentIndex ?: 0
                )
            )
        }
        // The list is sorted newest first before trimming to twenty, so the oldest entries are the
        // ones discarded.
        writeEntries(entries.sortedByDescending { it.updatedAt }.take(MAX_ENTRIES))
        }
    }

    fun saveAsync(
        content: Content,
        videoUrl: String,
        playbackTitle: String,
        positionMs: Long,
        durationMs: Long,
        episodeUrls: List<String>? = null,
        episodeTitles: List<String>? = null,
        currentEpisodeIndex: Int = 0
    ) {
        // Failures are logged rather than thrown, both when scheduling fails and when the queued
        // save fails, so callers never see an error.
        try {
            writer.execute {
                try {
                    save(content, videoUrl, playbackTitle, positionMs, durationMs, episodeUrls, episodeTitles, currentEpisodeIndex)
                } catch (throwable: Exception) {
                    PerformanceTrace.error("watch_progress_write_failed", throwable)
                }
            }
        } catch (throwable: Exception) {
            PerformanceTrace.error("watch_progress_schedule_failed", throwable)
        }
    }

    /**
     * The writer runs its tasks one at a time in order, so this marker task runs only after every
     * save queued before it. If the executor refuses the task, the caller gets that exception.
     */
    suspend fun awaitPendingWrites() = suspendCancellableCoroutine<Unit> { continuation ->
        try {
            writer.execute {
                if (continuation.isActive) continuation.resume(Unit)
            }
        } catch (throwable: Exception) {
            if (continuation.isActive) continuation.resumeWithException(throwable)
        }
    }

    fun remove(content: Content) {
        synchronized(sharedLock) {
            val key = keyFor(content)
            val movieKey = MovieVersions.key(content)
            val versionIds = MovieVersions.members(content).map { it.id }.toSet()
            // The same matching rules as in save decide what is removed; removing an item with no
            // stored entry still rewrites the list and bumps the revision.
            val entries = readEntries().filterNot {
                keyFor(it.content) == key ||
                    content.type.name == "MOVIE" && it.content.type == content.type && (
                        it.content.id in versionIds ||
                            movieKey != null && movieKey == MovieVersions.key(it.content)
                        )
            }
            writeEntries(entries)
        }
    }

    private fun readEntries(): List<WatchProgress> {
        synchronized(sharedLock) {
        return try {
            val revision = preferences.getLong(REVISION_KEY, 0L)
            // The cache starts with Long.MIN_VALUE as its revision, so the first read always
            // parses the stored JSON. Later reads skip parsing until some write changes the stored
            // revision.
            sharedMemoryCache?.takeIf { sharedMemoryRevision == revision }?.let { return it }

            val json = preferences.getString(ENTRIES_KEY, null)
            if (json != null && json.length > MAX_PERSISTED_JSON_CHARS) {
                // An oversized stored value is dropped instead of parsed.
                PerformanceTrace.event("watch_progress_oversized_reset", "chars=${json.length}")
                // The revision key is removed along with the list, and the cache revision is set
                // to 0. That matches the default a later getLong returns, so the next read is
                // served from the empty cache.
                preferences.edit().remove(ENTRIES_KEY).remove(REVISION_KEY).apply()
                sharedMemoryCache = emptyList()
                sharedMemoryRevision = 0L
                return emptyList()
            }
            if (json.isNullOrBlank()) {
                sharedMemoryCache = emptyList()
                sharedMemoryRevision = revision
                return emptyList()
            }
            val type = object : TypeToken<List<WatchProgress>>() {}.type
            // Entries with a negative id, a blank URL or no duration are discarded. Only the first
            // twenty are kept, and each is trimmed again to the size limits.
            val entries = (gson.fromJson<List<WatchProgress>>(json, type) ?: emptyList())
                .asSequence()
                .filter { it.content.id >= 0 && it.videoUrl.isNotBlank() && it.durationMs > 0L }
                .take(MAX_ENTRIES)
                .map(::sanitizeEntry)
                .toList()
            sharedMemoryCache = entries
            sharedMemoryRevision = revision
            entries
        } catch (throwable: Exception) {
            PerformanceTrace.error("watch_progress_read_failed", throwable)
            // Drop the unreadable value so later reads start from an empty list.
            runCatching {
                // runCatching keeps a failure during cleanup from escaping the read path.
                preferences.edit().remove(ENTRIES_KEY).remove(REVISION_KEY).apply()
            }
            sharedMemoryCache = emptyList()
            sharedMemoryRevision = 0L
            emptyList()
        }
        }
    }

    private fun writeEntries(entries: List<WatchProgress>) {
        synchronized(sharedLock) {
            try {
                // A revision stored with another type restarts the count.
                val nextRevision = try {
                    // Example: a stored revision of 7 gives 8, and a missing key gives 1.
                    preferences.getLong(REVISION_KEY, 0L) + 1L
                } catch (error: ClassCastException) {
                    1L
                }
                val bounded = entries
                    .asSequence()
                    .take(MAX_ENTRIES)
                    .map(::sanitizeEntry)
                    .toList()
                val json = gson.toJson(bounded)
                // If the JSON is still too large, nothing is stored and the cache is left as it
                // was, so the previous list stays in effect.
                if (json.length > MAX_PERSISTED_JSON_CHARS) {
                    PerformanceTrace.event("watch_progress_write_skipped_oversized", "chars=${json.length}")
                    return
                }
                preferences.edit()
                    .putString(ENTRIES_KEY, json)
                    .putLong(REVISION_KEY, nextRevision)
                    .apply()
                // The cache is updated right after apply, so readers in this process see the new
                // list without parsing it again.
                sharedMemoryCache = bounded
                sharedMemoryRevision = nextRevision
            } catch (throwable: Exception) {
                PerformanceTrace.error("watch_progress_persist_failed", throwable)
            }
        }
    }

    /**
     * Trims an entry to the stored size limits; applied both when reading
     * and when writing the journal.
     */
    internal fun sanitizeEntry(entry: WatchProgress): WatchProgress {
        // compact may return null, in which case the queue fields become null and the episode
        // index resets to 0.
        val queue = PlaybackQueueLimiter.compact(
            urls = entry.episodeUrls,
            titles = entry.episodeTitles,
            currentIndex = entry.currentEpisodeIndex
        )
        return entry.copy(
            content = entry.content.compactContent(),
            videoUrl = entry.videoUrl.trim().take(MAX_VIDEO_URL_CHARS),
            playbackTitle = entry.playbackTitle.trim().take(MAX_PLAYBACK_TITLE_CHARS),
            positionMs = entry.positionMs.coerceAtLeast(0L),
            durationMs = entry.durationMs.coerceAtLeast(0L),
            episodeUrls = queue?.urls,
            episodeTitles = queue?.titles,
            currentEpisodeIndex = queue?.currentIndex ?: 0
        )
    }

    /**
     * Stored content never keeps its own video or trailer URL; the playback URL lives only in the
     * entry's videoUrl. Version lists are compacted only when present.
     */
    private fun Content.compactContent() = copy(
        title = title.take(MAX_CONTENT_TITLE_CHARS),
        description = description?.take(MAX_DESCRIPTION_CHARS),
        posterUrl = posterUrl?.take(MAX_ARTWORK_URL_CHARS),
        bannerUrl = bannerUrl?.take(MAX_ARTWORK_URL_CHARS),
        videoUrl = null,
        youtubeTrailer = null,
        categoryName = categoryName?.take(MAX_CATEGORY_NAME_CHARS),
        genres = genres?.take(MAX_GENRES)?.map { it.take(MAX_GENRE_CHARS) },
        duration = duration?.take(MAX_DURATION_CHARS),
        addedAt = addedAt?.take(MAX_ADDED_AT_CHARS),
        movieVersions = movieVersions?.let { MovieVersions.compactMembers(this) }
    )

    private fun keyFor(content: Content) = keyFor(content.id, content.type.name)

    private fun keyFor(contentId: Int, contentType: String) =
        "${contentType.uppercase()}:$contentId"

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_watch_progress"
        private const val ENTRIES_KEY = "entries"
        private const val REVISION_KEY = "revision"
        private const val MAX_ENTRIES = 20
        private const val MINIMUM_PROGRESS_MS = 5_000L
        private const val COMPLETED_PERCENT = 95L
        private const val MAX_VIDEO_URL_CHARS = 4_096
        private const val MAX_PLAYBACK_TITLE_CHARS = 180
        private const val MAX_CONTENT_TITLE_CHARS = 180
        private const val MAX_DESCRIPTION_CHARS = 1_200
        private const val MAX_ARTWORK_URL_CHARS = 2_048
        private const val MAX_CATEGORY_NAME_CHARS = 160
        private const val MAX_GENRES = 12
        private const val MAX_GENRE_CHARS = 80
        private const val MAX_DURATION_CHARS = 80
        private const val MAX_ADDED_AT_CHARS = 80
        private const val MAX_PERSISTED_JSON_CHARS = 512_000

        /**
         * The cache and its revision live in the companion object, so every store instance in the
         * process shares them.
         */
        @Volatile
        private var sharedMemoryCache: List<WatchProgress>? = null

        @Volatile
        private var sharedMemoryRevision = Long.MIN_VALUE

        // Shared by all instances so read-modify-write cycles on the same
        // preferences value don't interleave.
        private val sharedLock = Any()
        /**
         * A single-threaded executor makes queued saves run in the order they were submitted. The
         * daemon, low-priority thread does not keep the process alive and yields to other threads.
         */
        private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "zalrevan-watch-progress").apply {
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }
    }
}
