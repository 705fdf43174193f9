/*
 * Keeps a capped favorites list per account in Android SharedPreferences as Gson JSON, with a
 * process-wide in-memory copy keyed by account and revision so repeated reads skip decoding. Every
 * change made by toggle or remove is written locally first, then recorded as a pending operation
 * keyed by favoriteKey and pushed by syncNow in batches on a background coroutine. A sync replaces
 * the local list with the server's entries plus any local operations not yet acknowledged. All
 * preference and cache access holds sharedLock, and syncMutex lets only one sync run at a time.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.PerformanceTrace
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MyListStore(context: Context) {
    /**
     * Captured once at construction; syncNow refuses to run when the current username no longer
     * matches it, so this store never pushes changes after an account switch.
     */
    private val syncOwner = ApiClient.username.orEmpty()
    private val accountKey = CustomerSessionStore(context).customerId()?.toString()
        ?: ApiClient.username.orEmpty()
    private val preferences = context.applicationContext.getSharedPreferences(
        "${PREFERENCES_NAME}_$accountKey",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()

    init {
        // One-time move of the list from the shared, account-less preferences into the per-account ones.
        synchronized(sharedLock) {
            val legacy = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            // The migrated flag lives in the legacy file, so the copy happens only for the first
            // account opened with a non-blank key; later accounts find the flag set and start
            // empty.
            if (accountKey.isNotBlank() && !legacy.getBoolean("migrated", false)) {
                // An account that already has items keeps them and the legacy list is not merged
                // in; revision 1 lets later persist calls count on from there.
                if (!preferences.contains(ITEMS_KEY)) {
                    val legacyItems = legacy.getString(ITEMS_KEY, null)
                    if (legacyItems != null) {
                        preferences.edit().putString(ITEMS_KEY, legacyItems).putLong(REVISION_KEY, 1L).commit()
                    }
                }
                legacy.edit().putBoolean("migrated", true).commit()
            }
        }
    }

    fun prewarm() {
        getAll()
    }

    /**
     * A cached list is returned only when both the stored revision and the account key match the
     * cached ones, so an instance for another account cannot serve its list here. On a miss the
     * JSON is decoded, capped at MAX_ENTRIES, trimmed, and cached.
     */
    fun getAll(): List<Content> = synchronized(sharedLock) {
        try {
            val revision = preferences.getLong(REVISION_KEY, 0L)
            sharedMemoryCache?.let {
                if (sharedMemoryRevision == revision && sharedAccountKey == accountKey) return it
            }
            val raw = preferences.getString(ITEMS_KEY, null)
            val decoded = if (raw.isNullOrBlank()) emptyList() else {
                // A payload over 512,000 characters is dropped rather than parsed; the list
                // becomes empty and the revision falls back to 0.
                if (raw.length > MAX_PERSISTED_JSON_CHARS) {
                    PerformanceTrace.event("my_list_oversized_reset", "chars=${raw.length}")
                    preferences.edit().remove(ITEMS_KEY).remove(REVISION_KEY).apply()
                    emptyList()
                } else {
                    // The TypeToken keeps the List<Content> element type for Gson; a JSON null
                    // decodes to null and becomes an empty list.
                    val type = object : TypeToken<List<Content>>() {}.type
                    (gson.fromJson<List<Content>>(raw, type).orEmpty()).take(MAX_ENTRIES).map { it.safeForStorage() }
                }
            }
            sharedAccountKey = accountKey
            sharedMemoryCache = decoded
            sharedMemoryRevision = revision
            decoded
        } catch (throwable: Exception) {
            // Any read or decode failure wipes the stored list and caches an empty one at revision
            // 0, which then matches the stored default, so a corrupt payload is not re-parsed on
            // every read.
            PerformanceTrace.error("my_list_read_failed", throwable)
            runCatching { preferences.edit().remove(ITEMS_KEY).remove(REVISION_KEY).apply() }
            sharedAccountKey = accountKey
            sharedMemoryCache = emptyList()
            sharedMemoryRevision = 0L
            emptyList()
        }
    }

    fun contains(content: Content): Boolean = getAll().any { it.sameFavorite(content) }

    /**
     * Returns true when the item was added. Additions go to the front, so the cap trims the oldest
     * from the tail; removal uses sameFavorite, so every entry sharing a movie group or version id
     * goes at once.
     */
    fun toggle(content: Content): Boolean = synchronized(sharedLock) {
        val all = getAll().toMutableList()
        val existed = all.removeAll { it.sameFavorite(content) }
        if (!existed) all.add(0, content.safeForStorage())
        persist(all.take(MAX_ENTRIES))
        queue(content, if (existed) "remove" else "add")
        requestSync()
        !existed
    }

    fun remove(content: Content) = synchronized(sharedLock) {
        persist(getAll().filterNot { it.sameFavorite(content) })
        queue(content, "remove")
        requestSync()
    }

    /**
     * Refreshes the stored details of an existing favorite without queueing any sync operation;
     * absent items are not added.
     */
    fun replaceIfPresent(content: Content) = synchronized(sharedLock) {
        val all = getAll()
        if (all.any { it.sameFavorite(content) }) persist(all.map { if (it.sameFavorite(content)) content.safeForStorage() else it })
    }

    // Prefers a key assigned by the cloud, then the movie group, then type and id.
    private fun favoriteKey(content: Content): String =
        (listOf(content.id) + content.movieVersions.orEmpty().map { it.id })
            .firstNotNullOfOrNull { preferences.getString("cloud_key_${content.type.name}_$it", null) }
            ?: content.movieGroup?.takeIf(String::isNotBlank)
            ?: "${content.type.name}:${content.id}"

    /**
     * Unreadable pending JSON yields an empty queue instead of an exception.
     */
    private fun pending(): List<FavoriteOperation> = runCatching {
        gson.fromJson(preferences.getString("pending", "[]"), Array<FavoriteOperation>::class.java).toList()
    }.getOrDefault(emptyList())
    private fun queue(content: Content, action: String) {
        val key = favoriteKey(content)
        // Only the newest operation per key is kept, so add then remove of one item leaves just
        // the remove. Each operation gets a fresh UUID, matched later against the acknowledged
        // ids; commit writes synchronously before requestSync runs.
        val next = pending().filterNot { it.key == key } + FavoriteOperation(UUID.randomUUID().toString(), key, action, content.safeForStorage())
        preferences.edit().putString("pending", gson.toJson(next)).commit()
    }
    /**
     * SupervisorJob keeps one failed sync from cancelling the scope for later ones.
     */
    fun requestSync() { syncScope.launch { syncNow() } }

    /**
     * True only when the queue empties within six rounds of up to 20 operations, at most 120 per
     * call; false on a null or not-ok response, an account change, or work left over.
     */
    suspend fun syncNow(): Boolean = syncMutex.withLock {
        val accountAtStart = syncOwner
        if (accountAtStart.isBlank() || ApiClient.username != accountAtStart) return false
        // On the first sync, local entries without a pending operation are queued as seeds.
        synchronized(sharedLock) {
            if (!preferences.getBoolean("cloud_initialized", false)) {
                val queued = pending().map { it.key }.toSet()
                // Reversed so the merge, which inserts each seed at the front, restores the
                // original order: list [A,B] queues B then A, and inserting B then A at index 0
                // gives [A,B].
                getAll().asReversed().filterNot { favoriteKey(it) in queued }.forEach { queue(it, "seed") }
                preferences.edit().putBoolean("cloud_initialized", true).commit()
            }
        }

        repeat(6) {
            // The lock is released during the network call, so edits made meanwhile stay pending
            // and are applied by the merge below.
            val batch = synchronized(sharedLock) { pending().take(20) }
            val response = ScreenApiGateway.syncFavorites(accountAtStart, FavoriteSyncRequest(batch)) ?: return false
            if (!response.ok || ApiClient.username != accountAtStart) return false
            synchronized(sharedLock) {
                val remaining = pending().filterNot { response.acknowledged.contains(it.opId) }
                val editor = preferences.edit()
                // Stores the server key per type and id so favoriteKey produces that same key for
                // later operations.
                response.entries.forEach { editor.putString("cloud_key_${it.item.type.name}_${it.item.id}", it.key) }
                editor.commit()
                // Server entries with the still unacknowledged local operations applied on top.
                val merged = response.entries.map { it.item }.toMutableList()
                // Each remaining operation first removes any server entry it matches, then re-adds
                // its content unless it is a remove, so local edits stay visible until
                // acknowledged.
                remaining.forEach { op ->
                    merged.removeAll { favoriteKey(it) == op.key || op.content != null && it.sameFavorite(op.content) }
                    if (op.action != "remove" && op.content != null) merged.add(0, op.content)
                }
                preferences.edit().putString("pending", gson.toJson(remaining)).commit()
                // persist caps the merged list at MAX_ENTRIES, dropping anything past the first
                // 100.
                persist(merged)
            }
            // Operations queued during this round keep the loop going.
            if (synchronized(sharedLock) { pending().isEmpty() }) return true
        }
        false
    }

    /**
     * Trims every text field and list to the companion limits; nested movieVersions are kept to
     * two, each with its own versions cleared first, so the recursion stops after one level.
     */
    private fun Content.safeForStorage(): Content = copy(
        id,
        title.take(MAX_CONTENT_TITLE_CHARS),
        description?.take(MAX_DESCRIPTION_CHARS),
        posterUrl?.take(MAX_URL_CHARS),
        bannerUrl?.take(MAX_URL_CHARS),
        component6(),
        component7(),
        component8(),
        component9(),
        // The tenth and eleventh fields are not kept in storage.
        null,
        null,
        categoryName = categoryName?.take(MAX_CATEGORY_NAME_CHARS),
        categoryIds = categoryIds?.take(MAX_CATEGORY_IDS),
        genres = genres?.take(MAX_GENRES)?.map { it.take(MAX_GENRE_CHARS) },
        duration = duration?.take(MAX_DURATION_CHARS),
        addedAt = addedAt?.take(MAX_ADDED_AT_CHARS),
        movieVersions = movieVersions?.take(2)?.map { version -> version.copy(movieVersions = null).safeForStorage() }
    )

    private fun persist(items: List<Content>) {
        try {
            val safeItems = items.take(MAX_ENTRIES).map { it.safeForStorage() }
            // A revision stored under another type restarts at 1 instead of failing the write.
            val nextRevision = try { preferences.getLong(REVISION_KEY, 0L) + 1L } catch (_: ClassCastException) { 1L }
            val payload = gson.toJson(safeItems)
            // An oversized payload leaves both the stored list and the cache as they were.
            if (payload.length > MAX_PERSISTED_JSON_CHARS) {
                PerformanceTrace.event("my_list_write_skipped_oversized", "chars=${payload.length}")
                return
            }
            // SharedPreferences updates its in-memory map at once on apply, so the revision just
            // cached matches the next getAll read even before the disk write ends.
            preferences.edit().putString(ITEMS_KEY, payload).putLong(REVISION_KEY, nextRevision).apply()
            sharedAccountKey = accountKey
            sharedMemoryCache = safeItems
            sharedMemoryRevision = nextRevision
        } catch (throwable: Exception) {
            PerformanceTrace.error("my_list_write_failed", throwable)
        }
    }

    /**
     * Types must match; when both carry a movie group, that alone decides. Otherwise they match if
     * any id of one, versions included, appears in the other: id 5 with versions [7] matches id 7.
     */
    private fun Content.sameFavorite(other: Content): Boolean {
        if (type != other.type) return false
        if (movieGroup != null && other.movieGroup != null) return movieGroup == other.movieGroup
        val ids = (movieVersions.orEmpty().map { it.id } + id).toSet()
        return ids.contains(other.id) || other.movieVersions.orEmpty().any { ids.contains(it.id) }
    }

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_my_list_v1"
        private const val ITEMS_KEY = "items"
        private const val REVISION_KEY = "revision"

        /**
         * Static, so every instance shares one cache; the account key, revision, and list together
         * mark a valid entry, and a null list always forces a decode.
         */
        @Volatile
        private var sharedAccountKey: String? = null

        @Volatile
        private var sharedMemoryRevision: Long = Long.MIN_VALUE

        @Volatile
        private var sharedMemoryCache: List<Content>? = null
        private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val syncMutex = Mutex()
        private val sharedLock = Any()
        private const val MAX_ENTRIES = 100
        /**
         * 500 * 1024 = 512,000 characters, checked on both read and write.
         */
        private const val MAX_PERSISTED_JSON_CHARS = 500 * 1024
        private const val MAX_CONTENT_TITLE_CHARS = 180
        private const val MAX_DESCRIPTION_CHARS = 1_200
        private const val MAX_URL_CHARS = 2_048
        private const val MAX_CATEGORY_NAME_CHARS = 160
        private const val MAX_CATEGORY_IDS = 32
        private const val MAX_GENRES = 12
        private const val MAX_GENRE_CHARS = 80
        private const val MAX_DURATION_CHARS = 80
        private const val MAX_ADDED_AT_CHARS = 80
    }
}
