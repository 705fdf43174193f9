/*
 * Caches lists of Content per user and key as gzip-compressed JSON arrays in the app cache
 * directory, with all disk work on the IO dispatcher. Writes trim each item with compactForDisk,
 * stream the items to a temporary file, then rename it over the entry. Reads first pass
 * validFile's size and age checks, then stream back every item, a prefix, or only the items a
 * predicate accepts. A read failure other than cancellation deletes the file and returns null, so
 * callers see a miss. Long loops check for cancellation every 128 items.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.zalrevan.app.model.Content
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class CatalogCacheStore(context: Context) {
    /**
     * Every entry sits flat in this one directory, so clear and deleteType find entries just by
     * scanning file names.
     */
    private val directory = File(context.cacheDir, "catalog_v17")
    private val gson = Gson()

    suspend fun read(
        username: String,
        key: String,
        maxAgeMs: Long,
    ): List<Content>? = withContext(Dispatchers.IO) {
        // A missing, oversized, empty or stale file yields null here without reading any data.
        val file = validFile(username, key, maxAgeMs) ?: return@withContext null
        try {
            readStreaming(file, Int.MAX_VALUE)
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled read leaves the
            // file in place and is not treated as corruption.
            throw error
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    suspend fun readPrefix(
        username: String,
        key: String,
        maxAgeMs: Long,
        limit: Int,
    ): List<Content>? = withContext(Dispatchers.IO) {
        // A non-positive limit returns an empty list before any disk check, so even a missing
        // entry gives an empty list rather than null.
        if (limit <= 0) return@withContext emptyList()
        val file = validFile(username, key, maxAgeMs) ?: return@withContext null
        try {
            readStreaming(file, limit)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    suspend fun readFiltered(
        username: String,
        key: String,
        maxAgeMs: Long,
        limit: Int,
        predicate: (Content) -> Boolean,
    ): List<Content>? = withContext(Dispatchers.IO) {
        if (limit <= 0) return@withContext emptyList()
        val file = validFile(username, key, maxAgeMs) ?: return@withContext null
        try {
            readStreamingFiltered(file, limit, predicate)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            file.delete()
            null
        }
    }

    suspend fun write(
        username: String,
        key: String,
        contents: List<Content>,
    ): Unit = withContext(Dispatchers.IO) {
        directory.mkdirs()
        val file = fileFor(username, key)
        // Written to a temporary file first so a partial write never replaces a valid cache entry.
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")
        try {
            JsonWriter(
                OutputStreamWriter(
                    GZIPOutputStream(temporaryFile.outputStream().buffered(OUTPUT_BUFFER_BYTES)),
                    StandardCharsets.UTF_8,
                ),
            ).use { writer ->
                writer.beginArray()
                contents.forEachIndexed { index, content ->
                    if (index % CANCELLATION_CHECK_INTERVAL == 0) currentCoroutineContext().ensureActive()
                    gson.toJson(content.compactForDisk(), Content::class.java, writer)
                }
                writer.endArray()
            }
            // This check comes after the writer is closed and before the rename, so a write
            // cancelled at the last moment never replaces the current entry.
            currentCoroutineContext().ensureActive()
            // If renameTo fails, the code falls back to copying the temporary file over the entry
            // and then deleting the temporary file.
            if (!temporaryFile.renameTo(file)) {
                temporaryFile.copyTo(file, overwrite = true)
                temporaryFile.delete()
            }
        } catch (error: CancellationException) {
            temporaryFile.delete()
            throw error
        } catch (_: Exception) {
            // Other write failures are swallowed, and any earlier entry stays as it was.
            temporaryFile.delete()
        }
    }

    suspend fun delete(
        username: String,
        key: String,
    ): Boolean = withContext(Dispatchers.IO) {
        fileFor(username, key).delete()
    }

    suspend fun deleteType(
        username: String,
        type: String,
    ) = withContext(Dispatchers.IO) {
        // The prefix follows fileFor's name layout, so it matches keys that begin with the type
        // and an underscore. For example, the key "movie_42" gives "<hex>_movie_42.json.gz", which
        // the prefix "<hex>_movie_" matches.
        val prefix = "${username.hashCode().toUInt().toString(16)}_${type}_"
        directory.listFiles()
            ?.filter { file -> file.name.startsWith(prefix) && file.name.endsWith(".json.gz") }
            ?.forEach(File::delete)
    }

    fun clear() {
        // This call is not suspending, so it deletes on the caller's thread. It removes every file
        // in the directory, including leftover .tmp files.
        directory.listFiles()?.forEach(File::delete)
    }

    private suspend fun readStreaming(
        file: File,
        limit: Int,
    ): List<Content> {
        // A full read starts at 2,048 slots. A limited read starts at the limit capped at 256, so
        // a limit of 50 gives 50 slots and a limit of 1,000 gives 256.
        val contents = ArrayList<Content>(
            if (limit == Int.MAX_VALUE) DEFAULT_FULL_CAPACITY else limit.coerceAtMost(256),
        )
        JsonReader(
            InputStreamReader(
                GZIPInputStream(file.inputStream().buffered(INPUT_BUFFER_BYTES)),
                StandardCharsets.UTF_8,
            ),
        ).use { reader ->
            reader.isLenient = true
            reader.beginArray()
            // Reading stops once the limit is reached. The rest of the array is never parsed, and
            // endArray is never called.
            while (reader.hasNext() && contents.size < limit) {
                if (contents.size % CANCELLATION_CHECK_INTERVAL == 0) currentCoroutineContext().ensureActive()
                contents += gson.fromJson<Content>(reader, Content::class.java)
            }
        }
        return contents
    }

    private suspend fun readStreamingFiltered(
        file: File,
        limit: Int,
        predicate: (Content) -> Boolean,
    ): List<Content> {
        val contents = ArrayList<Content>(limit.coerceAtMost(256))
        JsonReader(
            InputStreamReader(
                GZIPInputStream(file.inputStream().buffered(INPUT_BUFFER_BYTES)),
                StandardCharsets.UTF_8,
            ),
        ).use { reader ->
            reader.isLenient = true
            reader.beginArray()
            var scanned = 0
            while (reader.hasNext() && contents.size < limit) {
                // The check counts scanned items, not matches, so cancellation is still noticed
                // when the predicate rejects most items.
                if (scanned % CANCELLATION_CHECK_INTERVAL == 0) currentCoroutineContext().ensureActive()
                val content = gson.fromJson<Content>(reader, Content::class.java)
                scanned += 1
                if (predicate(content)) contents += content
            }
        }
        return contents
    }

    private fun validFile(
        username: String,
        key: String,
        maxAgeMs: Long,
    ): File? {
        val file = fileFor(username, key)
        if (!file.isFile) return null
        val length = file.length()
        // An empty file or one over 64 MiB compressed is deleted, so the next write starts fresh.
        if (length !in 1..MAX_COMPRESSED_FILE_BYTES) {
            file.delete()
            return null
        }
        val ageMs = System.currentTimeMillis() - file.lastModified()
        // A negative age means the file's modified time is in the future. That entry is rejected
        // as stale but kept on disk. For example, an age of 5,000 ms with a maxAgeMs of 3,600,000
        // passes.
        return file.takeIf { ageMs in 0..maxAgeMs }
    }

    /**
     * Every string is cut to its limit. Category ids are de-duplicated before being capped at 24.
     * Genres are cut to 80 characters before de-duplication, so two genres that differ only after
     * character 80 collapse into one.
     */
    private fun Content.compactForDisk(): Content = copy(
        title = title.take(MAX_TITLE_CHARS),
        description = description?.take(MAX_DESCRIPTION_CHARS),
        posterUrl = posterUrl?.take(MAX_URL_CHARS),
        bannerUrl = bannerUrl?.take(MAX_URL_CHARS),
        rating = rating?.take(MAX_RATING_CHARS),
        directSourceUrl = directSourceUrl?.take(MAX_URL_CHARS),
        categoryName = categoryName?.take(MAX_CATEGORY_CHARS),
        categoryIds = categoryIds?.distinct()?.take(MAX_CATEGORY_IDS),
        containerExtension = containerExtension?.take(MAX_EXTENSION_CHARS),
        genres = genres?.asSequence()
            ?.map { genre -> genre.take(MAX_GENRE_CHARS) }
            ?.distinct()
            ?.take(MAX_GENRES)
            ?.toList(),
        duration = duration?.take(MAX_DURATION_CHARS),
        addedAt = addedAt?.take(MAX_ADDED_AT_CHARS),
        streamKind = streamKind?.take(MAX_STREAM_KIND_CHARS),
    )

    // File name: unsigned hex hash of the user plus the key with unsafe characters replaced.
    private fun fileFor(username: String, key: String): File {
        val safeUser = username.hashCode().toUInt().toString(16)
        // Any character outside letters, digits, underscore and hyphen becomes an underscore, so
        // "a/b c" becomes "a_b_c", and different keys can share one file.
        val safeKey = key.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        return File(directory, "${safeUser}_${safeKey}.json.gz")
    }

    companion object {
        private const val INPUT_BUFFER_BYTES = 64 * 1024
        private const val OUTPUT_BUFFER_BYTES = 64 * 1024
        private const val CANCELLATION_CHECK_INTERVAL = 128
        private const val DEFAULT_FULL_CAPACITY = 2_048
        /**
         * This bounds the compressed file size only, not the number of items or the memory a full
         * read uses.
         */
        private const val MAX_COMPRESSED_FILE_BYTES = 64L * 1024L * 1024L
        private const val MAX_TITLE_CHARS = 240
        private const val MAX_DESCRIPTION_CHARS = 1_500
        private const val MAX_URL_CHARS = 4_096
        private const val MAX_RATING_CHARS = 24
        private const val MAX_CATEGORY_CHARS = 180
        private const val MAX_GENRES = 12
        private const val MAX_GENRE_CHARS = 80
        private const val MAX_CATEGORY_IDS = 24
        private const val MAX_EXTENSION_CHARS = 16
        private const val MAX_DURATION_CHARS = 48
        private const val MAX_ADDED_AT_CHARS = 32
        private const val MAX_STREAM_KIND_CHARS = 16
    }
}
