/*
 * Keeps an SQLite cache of catalogue content per account and kind, and answers listing, category,
 * paging and search reads from it. replace writes a whole list for one snapshot in a single
 * transaction, or only refreshes its checked time when the content fingerprint is unchanged.
 * rebuildSearchIndex then fills words and vocabulary for that snapshot, but only while its updated
 * stamp still equals the one the caller expects. Readers filter by category through membership
 * rows or category names and compare snapshots.updated as a version: window restarts from zero
 * when the stamp moves, and retries once before failing.
 */
package com.zalrevan.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.CatalogTextIndex
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Each public suspend method switches its database work to Dispatchers.IO; the internal helpers
 * run on whatever dispatcher calls them.
 */
class LocalCatalogStore(context: Context) :
    SQLiteOpenHelper(context, DATABASE, null, VERSION) {
    /**
     * Serializes Content into the payload column and parses it back on every read; the fingerprint
     * also uses it to flatten movieVersions.
     */
    private val gson = Gson()

    /**
     * changed is false when the stored fingerprint matched and only checked was written; version
     * is then the stamp already stored, otherwise the new updated value.
     */
    data class CommitResult(val changed: Boolean, val version: Long)

    init {
        // With write-ahead logging, readers can keep querying while replace or rebuildSearchIndex
        // hold their non-exclusive write transactions.
        setWriteAheadLoggingEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.run {
            // One row per account and kind: updated is the version stamp readers compare, checked
            // the last time the content was confirmed, fingerprint the hex hash of the stored
            // list.
            execSQL("CREATE TABLE snapshots(account TEXT NOT NULL,kind TEXT NOT NULL,updated INTEGER NOT NULL,checked INTEGER NOT NULL DEFAULT 0,fingerprint TEXT,PRIMARY KEY(account,kind))")
            // text holds the normalized title, category, genre and description words for substring
            // search, payload the JSON of the item, and position the list order used by every
            // read.
            execSQL("CREATE TABLE items(rowid INTEGER PRIMARY KEY,account TEXT NOT NULL,kind TEXT NOT NULL,provider_id INTEGER NOT NULL,position INTEGER NOT NULL,category_name TEXT NOT NULL,title TEXT NOT NULL,text TEXT NOT NULL,payload TEXT NOT NULL,UNIQUE(account,kind,provider_id))")
            execSQL("CREATE INDEX items_scope ON items(account,kind,position)")
            execSQL("CREATE INDEX items_names ON items(account,kind,category_name)")
            // Maps an item rowid to each of its category ids; nothing cascades from items, so
            // replace deletes these rows itself.
            execSQL("CREATE TABLE membership(item INTEGER NOT NULL,category INTEGER NOT NULL,PRIMARY KEY(item,category))")
            execSQL("CREATE INDEX membership_category ON membership(category,item)")
            // One row per distinct indexed word of an item; vocabulary stores each word of a scope
            // once with its length, so fuzzy lookup can select by size range.
            execSQL("CREATE TABLE words(word TEXT NOT NULL,item INTEGER NOT NULL,PRIMARY KEY(word,item))")
            execSQL("CREATE INDEX words_item ON words(item)")
            execSQL("CREATE TABLE vocabulary(account TEXT NOT NULL,kind TEXT NOT NULL,word TEXT NOT NULL,size INTEGER NOT NULL,PRIMARY KEY(account,kind,word))")
            execSQL("CREATE INDEX vocabulary_size ON vocabulary(account,kind,size)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any upgrade from a version below 5 starts by emptying all five tables; the column
        // changes below then run on those emptied tables.
        if (oldVersion < 5) listOf("membership", "words", "vocabulary", "items", "snapshots").forEach {
            db.delete(it, null, null)
        }
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE items ADD COLUMN title TEXT NOT NULL DEFAULT ''")
            db.compileStatement("UPDATE items SET title=? WHERE rowid=?").use { update ->
                db.rawQuery("SELECT rowid,payload FROM items", null).use { c ->
                    while (c.moveToNext()) update.run {
                        // Fills the new title column with the normalized title read back from each
                        // stored payload.
                        bindString(1, CatalogTextIndex.normalize(gson.fromJson(c.getString(1), Content::class.java).title))
                        bindLong(2, c.getLong(0))
                        executeUpdateDelete()
                    }
                }
            }
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE snapshots ADD COLUMN checked INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE snapshots ADD COLUMN fingerprint TEXT")
            // Existing snapshots count as checked at the moment they were last updated.
            db.execSQL("UPDATE snapshots SET checked=updated")
        }
    }

    /**
     * Returns null when no snapshot row exists for the pair, otherwise the stamp replace last
     * wrote.
     */
    suspend fun updatedAt(account: String, kind: String) = withContext(Dispatchers.IO) {
        readableDatabase.rawQuery(
            "SELECT updated FROM snapshots WHERE account=? AND kind=?",
            arrayOf(account, kind),
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /**
     * checked moves forward even when replace finds identical content, so it can be later than
     * updatedAt.
     */
    suspend fun checkedAt(account: String, kind: String) = withContext(Dispatchers.IO) {
        readableDatabase.rawQuery(
            "SELECT checked FROM snapshots WHERE account=? AND kind=?",
            arrayOf(account, kind),
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /**
     * checked defaults to updated, so a plain replace marks the snapshot as confirmed at its own
     * update time.
     */
    suspend fun replace(
        account: String,
        kind: String,
        contents: List<Content>,
        updated: Long,
        checked: Long = updated,
    ) = withContext(Dispatchers.IO) {
        val db = writableDatabase
        // Hashes the full list, including descriptions cut to 1500 characters as in the stored
        // payload, so it can be compared with the stored fingerprint.
        val fingerprint = catalogFingerprint(contents)
        db.beginTransactionNonExclusive()
        try {
            val current = db.rawQuery(
                "SELECT updated,fingerprint FROM snapshots WHERE account=? AND kind=?",
                arrayOf(account, kind),
            ).use { if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null }
            // For example, fetching the same list again gives the same hash: only checked is
            // written, the old stamp is returned with changed=false, and items and the search
            // index stay as they were.
            if (current != null && current.second == fingerprint) {
                db.execSQL(
                    "UPDATE snapshots SET checked=? WHERE account=? AND kind=?",
                    arrayOf<Any>(checked, account, kind),
                )
                db.setTransactionSuccessful()
                return@withContext CommitResult(changed = false, current.first)
            }
            val scope = arrayOf<Any>(account, kind)
            // Dependent rows are found through items by rowid, so membership and words must be
            // deleted before the items rows for the scope go.
            db.execSQL(
                "DELETE FROM membership WHERE item IN (SELECT rowid FROM items WHERE account=? AND kind=?)",
                scope,
            )
            db.execSQL(
                "DELETE FROM words WHERE item IN (SELECT rowid FROM items WHERE account=? AND kind=?)",
                scope,
            )
            db.delete("items", "account=? AND kind=?", arrayOf(account, kind))
            // The vocabulary is cleared too, so hasSearchIndex reports false until
            // rebuildSearchIndex runs for this snapshot.
            db.delete("vocabulary", "account=? AND kind=?", arrayOf(account, kind))
            db.compileStatement(
                "INSERT INTO items(account,kind,provider_id,position,category_name,title,text,payload) VALUES(?,?,?,?,?,?,?,?)",
            ).use { insert ->
                db.compileStatement("INSERT OR IGNORE INTO membership(item,category) VALUES(?,?)").use { member ->
                    contents.forEachIndexed { position, content ->
                        currentCoroutineContext().ensureActive()
                        // The normalized title goes to its own column and also leads the
                        // searchable text.
                        val title = CatalogTextIndex.normalize(content.title)
                        val facets = CatalogTextIndex.normalize("${content.categoryName.orEmpty()} ${content.genres.orEmpty().joinToString(" ")}")
                        // Only the first 600 characters of the description, plus the current and
                        // next EPG titles, feed the searchable text.
                        val plain = CatalogTextIndex.normalize("${content.description.orEmpty().take(600)} ${content.epgNowTitle.orEmpty()} ${content.epgNextTitle.orEmpty()}")
                        // The stored payload keeps at most 1500 characters of the description.
                        val compactContent = content.copy(description = content.description?.take(1500))
                        insert.run {
                            bindString(1, account)
                            bindString(2, kind)
                            bindLong(3, content.id.toLong())
                            bindLong(4, position.toLong())
                            bindString(5, content.categoryName.orEmpty())
                            bindString(6, title)
                            // Title, facets and plain text are joined with spaces;
                            // searchConditions matches each query token against this column with
                            // instr.
                            bindString(7, "$title $facets $plain")
                            bindString(8, gson.toJson(compactContent))
                            // executeInsert returns the new rowid, which keys the membership rows;
                            // categoryIds plus categoryId are de-duplicated, and INSERT OR IGNORE
                            // drops any repeat that remains.
                            val item = executeInsert()
                            (content.categoryIds.orEmpty() + listOfNotNull(content.categoryId)).distinct()
                                .forEach { category ->
                                    member.bindLong(1, item)
                                    member.bindLong(2, category.toLong())
                                    member.executeInsert()
                                }
                        }
                    }
                }
            }
            // A cancellation here throws before setTransactionSuccessful, so endTransaction rolls
            // back every delete and insert above.
            currentCoroutineContext().ensureActive()
            // INSERT OR REPLACE rewrites the whole row with checked at its default 0 and
            // fingerprint null, which is why the following UPDATE sets both.
            db.execSQL(
                "INSERT OR REPLACE INTO snapshots(account,kind,updated) VALUES(?,?,?)",
                arrayOf<Any>(account, kind, updated),
            )
            db.execSQL(
                "UPDATE snapshots SET checked=?,fingerprint=? WHERE account=? AND kind=?",
                arrayOf<Any>(checked, fingerprint, account, kind),
            )
            // Only this path and the unchanged-fingerprint path mark the transaction successful;
            // any exception leaves it to roll back in finally.
            db.setTransactionSuccessful()
            CommitResult(changed = true, updated)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * True once any vocabulary row exists for the scope; replace empties it and rebuildSearchIndex
     * refills it.
     */
    suspend fun hasSearchIndex(account: String, kind: String) = withContext(Dispatchers.IO) {
        readableDatabase.rawQuery(
            "SELECT 1 FROM vocabulary WHERE account=? AND kind=? LIMIT 1",
            arrayOf(account, kind),
        ).use { it.moveToFirst() }
    }

    /**
     * expectedUpdated is the stamp the caller got from replace; the result is false whenever the
     * snapshot no longer carries it.
     */
    suspend fun rebuildSearchIndex(account: String, kind: String, expectedUpdated: Long) = withContext(Dispatchers.IO) {
        val db = writableDatabase
        db.beginTransactionNonExclusive()
        try {
            val current = db.rawQuery(
                "SELECT updated FROM snapshots WHERE account=? AND kind=?",
                arrayOf(account, kind),
            ).use { if (it.moveToFirst()) it.getLong(0) else null }
            // A missing snapshot gives null, which never equals the expected stamp, so the method
            // returns false without touching the index.
            if (current != expectedUpdated) return@withContext false
            db.execSQL("DELETE FROM words WHERE item IN (SELECT rowid FROM items WHERE account=? AND kind=?)", arrayOf<Any>(account, kind))
            db.delete("vocabulary", "account=? AND kind=?", arrayOf(account, kind))
            db.compileStatement("INSERT OR IGNORE INTO words(word,item) VALUES(?,?)").use { insert ->
                var n = 0
                db.rawQuery("SELECT rowid,payload FROM items WHERE account=? AND kind=? ORDER BY position", arrayOf(account, kind)).use { rows ->
                    while (rows.moveToNext()) {
                        // Checks for cancellation every 128 rows: n and 127 is zero at 0, 128, 256
                        // and so on.
                        if ((n and 127) == 0) currentCoroutineContext().ensureActive()
                        val content = gson.fromJson(rows.getString(1), Content::class.java)
                        val title = CatalogTextIndex.normalize(content.title)
                        // Only title, category and genre words are indexed; description and EPG text are left out.
                        val text = title + " " + CatalogTextIndex.normalize("${content.categoryName.orEmpty()} ${content.genres.orEmpty().joinToString(" ")}")
                        // Splitting on single spaces can yield empty pieces, which are dropped;
                        // distinct stores each word once per item.
                        text.split(' ').filter { it.isNotEmpty() }.distinct().forEach { word ->
                            insert.run {
                                bindString(1, word)
                                bindLong(2, rows.getLong(0))
                                executeInsert()
                            }
                        }
                        n++
                    }
                }
            }
            currentCoroutineContext().ensureActive()
            // Re-reads the stamp inside the same transaction; on a mismatch the early return skips
            // setTransactionSuccessful, so the word deletes and inserts roll back.
            val stable = db.rawQuery("SELECT updated FROM snapshots WHERE account=? AND kind=?", arrayOf(account, kind))
                .use { it.moveToFirst() && it.getLong(0) == expectedUpdated }
            if (!stable) return@withContext false
            // Builds one vocabulary row per distinct word across the scope's items, with its
            // length as size for the range query in searchConditions.
            db.execSQL(
                "INSERT INTO vocabulary(account,kind,word,size) SELECT ?,?,w.word,length(w.word) FROM words w JOIN items i ON i.rowid=w.item WHERE i.account=? AND i.kind=? GROUP BY w.word",
                arrayOf<Any>(account, kind, account, kind),
            )
            db.setTransactionSuccessful()
            true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * With categories null every row of the scope is returned in position order; otherwise only
     * rows in those categories or with a category name accepted by nameMatches.
     */
    suspend fun select(
        account: String,
        kind: String,
        categories: Set<Int>? = null,
        nameMatches: (String) -> Boolean = { false },
    ) = withContext(Dispatchers.IO) {
        val category = categorySelection(account, kind, categories, nameMatches)
        readRows(
            "SELECT payload FROM items WHERE account=? AND kind=?$category ORDER BY position",
            arrayOf(account, kind),
        )
    }

    /**
     * Returns an SQL fragment inlined into the query: ids are Ints, and names have single quotes
     * doubled. For example categories {3, 7} with a matching name Kids gives " AND (rowid IN
     * (SELECT item FROM membership WHERE category IN (3,7)) OR category_name IN ('Kids'))".
     */
    internal suspend fun categorySelection(
        account: String,
        kind: String,
        categories: Set<Int>?,
        nameMatches: (String) -> Boolean,
    ): String {
        // A null set means no filter and an empty fragment; an empty set with no matching names
        // yields " AND (0 OR 0)", which matches no row.
        categories ?: return ""
        val names = mutableSetOf<String>()
        readableDatabase.rawQuery("SELECT DISTINCT category_name FROM items WHERE account=? AND kind=?", arrayOf(account, kind)).use {
            while (it.moveToNext()) {
                currentCoroutineContext().ensureActive()
                // category_name is declared NOT NULL, so the non-null assertion holds for stored
                // rows.
                val name = it.getString(0)!!
                if (nameMatches(name)) names += name
            }
        }
        val ids = categories.joinToString(",")
        val escaped = names.joinToString(",") { "'" + it.replace("'", "''") + "'" }
        return buildString {
            append(" AND (")
            append(if (ids.isEmpty()) "0" else "rowid IN (SELECT item FROM membership WHERE category IN (${ids}))")
            append(if (escaped.isEmpty()) " OR 0" else " OR category_name IN (${escaped})")
            append(")")
        }
    }

    /**
     * Reads rows in position order until limit visible rows are collected; hidden rows are skipped
     * without counting, and a limit of zero or less returns an empty list.
     */
    suspend fun prefix(account: String, kind: String, limit: Int, visible: (Content) -> Boolean) =
        withContext(Dispatchers.IO) {
            val rows = ArrayList<Content>()
            readableDatabase.rawQuery(
                "SELECT payload FROM items WHERE account=? AND kind=? ORDER BY position",
                arrayOf(account, kind),
            ).use {
                while (rows.size < limit && it.moveToNext()) {
                    currentCoroutineContext().ensureActive()
                    val content = gson.fromJson(it.getString(0), Content::class.java)
                    if (visible(content)) rows += content
                }
            }
            rows
        }

    suspend fun search(account: String, kind: String, query: String) =
        withContext(Dispatchers.IO) {
            LocalCatalogStoreSearch(query, this@LocalCatalogStore, account, kind).load()
        }

    /** Builds an AND of per-token conditions: a substring match in the text or a similar vocabulary word. */
    internal suspend fun searchConditions(account: String, kind: String, normalized: String): Pair<String, ArrayList<String>> {
        // account and kind fill the leading placeholders; each token then appends one argument, in
        // the same order as its clause.
        val args = arrayListOf<String>(account, kind)
        val clauses = mutableListOf<String>()
        normalized.split(' ').forEach { token ->
            currentCoroutineContext().ensureActive()
            val fuzzy = mutableListOf<String>()
            // Tokens shorter than four characters get only the substring match.
            if (token.length >= 4) {
                // For example a six-letter token searches vocabulary sizes 5 to 7, and a
                // ten-letter token sizes 8 to 12.
                val tolerance = if (token.length >= 8) 2 else 1
                readableDatabase.rawQuery(
                    "SELECT word FROM vocabulary WHERE account=? AND kind=? AND size BETWEEN ? AND ?",
                    arrayOf(account, kind, (token.length - tolerance).toString(), (token.length + tolerance).toString()),
                ).use { candidates ->
                    while (candidates.moveToNext()) {
                        currentCoroutineContext().ensureActive()
                        val word = candidates.getString(0)
                        // The size range only narrows the candidates;
                        // CatalogTextIndex.isSimilarWord decides which words count.
                        if (CatalogTextIndex.isSimilarWord(word, token)) fuzzy += word
                    }
                }
            }
            args += token
            // A query token may be a substring of a title word ("ign" in "Enigma");
            // similar vocabulary words also match misspelled input.
            val fuzzyList = fuzzy.joinToString(",") { "'" + it.replace("'", "''") + "'" }
            // Fuzzy words are inlined as quoted literals with single quotes doubled, while the
            // token itself is always a bound parameter.
            clauses += if (fuzzyList.isEmpty()) {
                "instr(text,?)>0"
            } else {
                "(instr(text,?)>0 OR rowid IN (SELECT item FROM words WHERE word IN (${fuzzyList})))"
            }
        }
        // Clauses are joined with AND, so an item must satisfy every token of the query.
        return clauses.joinToString(" AND ") to args
    }

    suspend fun categoryPage(
        account: String,
        kind: String,
        offset: Int,
        expectedVersion: Long?,
        limit: Int,
        categories: Set<Int>?,
        nameMatches: (String) -> Boolean,
        visible: (Content) -> Boolean,
    ) = withContext(Dispatchers.IO) {
        window(account, kind, offset, expectedVersion, limit, visible, {
            // The plan runs on each window attempt, so the category fragment is rebuilt after a
            // restart.
            val category = categorySelection(account, kind, categories, nameMatches)
            "SELECT payload FROM items WHERE account=? AND kind=?$category ORDER BY position LIMIT 120 OFFSET ?" to arrayOf(account, kind)
        }, { it })
    }

    suspend fun searchPage(
        account: String,
        kind: String,
        query: String,
        offset: Int,
        expectedVersion: Long?,
        limit: Int,
        visible: (Content) -> Boolean,
    ) = withContext(Dispatchers.IO) {
        SearchPageWork(query, this@LocalCatalogStore, account, kind, offset, expectedVersion, limit, visible)(this)
    }

    /**
     * plan must return SQL ending in LIMIT 120 OFFSET ?, whose arguments lack the offset, because
     * window appends the offset and reads pages of 120 rows.
     */
    internal suspend fun <T> window(
        account: String,
        kind: String,
        offset: Int,
        expectedVersion: Long?,
        limit: Int,
        visible: (Content) -> Boolean,
        plan: suspend () -> Pair<String, Array<String>>,
        transform: (Content) -> T,
    ): CatalogWindow<T> {
        // limit must lie in 1..200 and offset must not be negative, otherwise require throws
        // IllegalArgumentException.
        require(limit in 1..200 && offset >= 0)
        repeat(2) {
            // A scope with no snapshot row throws IllegalStateException.
            val updated = updatedAt(account, kind) ?: error("Catalog unavailable")
            // A caller's offset counts rows of the version it saw; after a stamp change, or on the
            // retry, paging restarts at 0 and the result reports restarted.
            val restarted = it > 0 || (expectedVersion != null && expectedVersion != updated)
            val (sql, args) = plan()
            var effectiveOffset = if (restarted) 0 else offset
            val collected = ArrayList<T>(limit)
            var hasMore = false
            var done = false
            while (!done) {
                currentCoroutineContext().ensureActive()
                // Pages of up to 120 raw rows; the offset counts raw rows, hidden ones included.
                var rawRows = 0
                // The current offset fills the final OFFSET placeholder.
                readableDatabase.rawQuery(sql, args + effectiveOffset.toString()).use { cursor ->
                    while (cursor.moveToNext()) {
                        currentCoroutineContext().ensureActive()
                        val content = gson.fromJson(cursor.getString(0), Content::class.java)!!
                        if (visible(content)) {
                            // The first visible row beyond the limit sets hasMore and stops
                            // without advancing the offset. Example: limit 2 over A visible, B
                            // hidden, C visible, D visible collects A and C and returns offset 3,
                            // so the next page starts at D.
                            if (collected.size == limit) { hasMore = true; done = true; break }
                            collected += transform(content)
                        }
                        rawRows++
                        effectiveOffset++
                    }
                    // A page shorter than 120 rows is the last one.
                    if (cursor.count < 120) done = true
                }
                // An empty page with nothing pending also ends the loop.
                if (rawRows == 0 && !hasMore) done = true
            }
            // If the stamp moved during the read, the collected rows are discarded and the second
            // attempt starts from 0; a second change falls through to the error.
            if (updatedAt(account, kind) == updated) {
                return CatalogWindow(collected, effectiveOffset, hasMore, updated, restarted)
            }
        }
        error("Catalog changed during pagination; retry")
    }

    /**
     * Parses every payload the query returns, in its order, checking for cancellation between
     * rows.
     */
    internal suspend fun readRows(sql: String, args: Array<String>) = buildList {
        readableDatabase.rawQuery(sql, args).use {
            while (it.moveToNext()) {
                currentCoroutineContext().ensureActive()
                add(gson.fromJson(it.getString(0), Content::class.java))
            }
        }
    }

    /**
     * Each value is written as text followed by a zero byte, so ("ab", "c") and ("a", "bc") hash
     * differently; null is written as an empty string.
     */
    private fun catalogFingerprint(contents: List<Content>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        fun add(value: Any?) {
            digest.update(value?.toString().orEmpty().toByteArray(Charsets.UTF_8))
            digest.update(0)
        }
        // The count goes in first and each item's position before its fields, so reordering the
        // same items changes the hash.
        add(contents.size)
        contents.forEachIndexed { position, content ->
            add(position)
            add(content.id)
            add(gson.toJson(content.movieVersions))
            add(content.streamKind)
            add(content.title)
            add(content.posterUrl)
            add(content.bannerUrl)
            add(content.year)
            add(content.yearStart)
            add(content.rating)
            add(content.categoryName)
            add(content.categoryId)
            content.categoryIds.orEmpty().forEach(::add)
            add(content.bouquetId)
            add(content.episodesCount)
            add(content.containerExtension)
            content.genres.orEmpty().forEach(::add)
            add(content.duration)
            add(content.tmdbId)
            add(content.addedAt)
            add(content.isActive)
            add(content.isAdult)
            add(content.directSourceUrl)
            // Uses the same 1500-character cut as the stored payload, so changes beyond it do not
            // count as a change.
            add(content.description?.take(1500))
            add(content.epgNowTitle)
            add(content.epgNextTitle)
            add(content.epgNowStartMs)
            add(content.epgNowEndMs)
            add(content.epgNextStartMs)
            add(content.epgNextEndMs)
        }
        // The 32 digest bytes become 64 lowercase hex characters.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    companion object {
        private const val DATABASE = "catalog_local_v1.db"
        /**
         * onUpgrade compares against this number: upgrades from below 5 clear the tables, and the
         * older thresholds add columns.
         */
        private const val VERSION = 5

        /** Snapshot kinds: the three catalogues and their category lists. */
        const val LIVE = "live"
        const val VOD = "vod"
        const val SERIES = "series"
        const val CATEGORIES = "categories"

        /**
         * Volatile, so a store built under the lock is visible to threads reading it outside the
         * lock.
         */
        @Volatile private var instance: LocalCatalogStore? = null

        /**
         * One store (one SQLite helper) per process, built on the application context.
         */
        fun getInstance(context: Context): LocalCatalogStore =
            instance ?: synchronized(this) {
                // Checked again inside the lock so that two threads arriving together still build
                // only one helper.
                instance ?: LocalCatalogStore(context.applicationContext).also { instance = it }
            }

        /**
         * Hashes server, username and password joined by NUL characters with SHA-256 and returns
         * 64 hex characters, so field boundaries cannot shift between inputs.
         */
        fun accountKey(server: String, username: String, password: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest("$server\u0000$username\u0000$password".toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
