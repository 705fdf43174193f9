/*
 * parseRoot picks parseArray or parseObject from the first token. Those recurse into nested
 * containers up to depth 8, send each object element to parseOne and each primitive object field
 * to parsePrimitiveMapEntry. Both paths end in emitElement, which decodes through Gson and
 * transform and appends non-null results. All methods share one reader, result list and set of
 * counters, and each expects the reader to sit just before the value it handles.
 */
package com.zalrevan.app.data

import android.os.SystemClock
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.zalrevan.app.model.XtreamSeries
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive

/**
 * Streams a top-level JSON array — or a recognized wrapper around one — parsing at most one element
 * at a time so a large catalog never materializes as a full [JsonElement] tree. Work is bounded by
 * the scan/result window and the time budget.
 *
 * Beyond the plain array path this also handles *object* responses that wrap the list under a known
 * field ([ContentRepository.STREAM_WRAPPER_FIELDS], and recursively under generic ones) and
 * *map-keyed* responses whose elements are primitives keyed by id/title. Counters ([scanned],
 * [malformed], [providerError]) are passed as [Ref]s so the caller can read them after streaming
 * completes.
 */
class StreamingArrayParser(
    private val scanned: Ref.IntRef,
    private val coroutineContext: CoroutineContext,
    private val repository: ContentRepository,
    private val elementClass: Class<*>,
    private val transform: (Any) -> Any?,
    private val result: MutableList<Any>,
    private val malformed: Ref.IntRef,
    private val scanLimit: Int,
    private val resultLimit: Int,
    private val timeBudgetMs: Long,
    private val startedAtMs: Long,
    private val reader: JsonReader,
    private val providerError: Ref.BooleanRef,
) {
    /**
     * A normalized key in this set with an object value becomes one item; because this check runs
     * first, "series" is an item despite its wrapper suffix.
     */
    private val singularItemFields = setOf("item", "stream", "channel", "movie", "vod", "series")
    private val wrapperFields = ContentRepository.STREAM_WRAPPER_FIELDS

    /**
     * Matches the shared wrapper names or any key ending in a list-like suffix, so a key such as
     * "livestreams" counts as a wrapper.
     */
    private fun isLikelyWrapperField(field: String): Boolean =
        field in wrapperFields ||
            field.endsWith("list") ||
            field.endsWith("items") ||
            field.endsWith("records") ||
            field.endsWith("results") ||
            field.endsWith("streams") ||
            field.endsWith("channels") ||
            field.endsWith("movies") ||
            field.endsWith("series")

    /**
     * Room is left while fewer than scanLimit elements were scanned and fewer than resultLimit
     * kept, and the time budget (Long.MAX_VALUE for none) has not run out since startedAtMs, an
     * elapsedRealtime stamp as in ContentRepository.parseStreamingArrayMapped.
     */
    private fun hasCapacity(
        scanned: Ref.IntRef,
        scanLimit: Int,
        result: List<Any>,
        resultLimit: Int,
        timeBudgetMs: Long,
        startedAtMs: Long,
    ): Boolean =
        scanned.element < scanLimit && result.size < resultLimit &&
            (timeBudgetMs == Long.MAX_VALUE || SystemClock.elapsedRealtime() - startedAtMs < timeBudgetMs)

    private fun emitElement(rawElement: JsonElement, fallbackId: Int? = null, fallbackName: String? = null) {
        // Repeated here because parsePrimitiveMapEntry calls in directly, after the value is
        // already consumed.
        if (!hasCapacity(scanned, scanLimit, result, resultLimit, timeBudgetMs, startedAtMs)) return
        // Cancellation is polled only when the scan count is a multiple of 128, starting with the
        // first element at 0.
        if (scanned.element % 128 == 0) coroutineContext.ensureActive()
        // Exceptions from injectMapContext, Gson decoding or transform count as malformed instead
        // of ending the stream.
        try {
            val element = repository.injectMapContext(rawElement, elementClass, fallbackId, fallbackName)
            transform(repository.gson.fromJson(element, elementClass))?.also(result::add)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Exception) {
            malformed.element += 1
        } finally {
            // Counted in finally, so every attempt, successful or not, uses one slot of the scan
            // window.
            scanned.element += 1
        }
    }

    /**
     * Expects the reader at the start of a value; when capacity is exhausted the value is left
     * unread.
     */
    fun parseOne(fallbackId: Int? = null, fallbackName: String? = null) {
        if (!hasCapacity(scanned, scanLimit, result, resultLimit, timeBudgetMs, startedAtMs)) return
        emitElement(JsonParser.parseReader(reader), fallbackId, fallbackName)
    }

    private fun parsePrimitiveMapEntry(fieldName: String) {
        // Objects, arrays and nulls under a map key are consumed and ignored so the enclosing loop
        // stays aligned.
        val peek = reader.peek()
        if (peek != JsonToken.STRING && peek != JsonToken.NUMBER && peek != JsonToken.BOOLEAN) {
            if (peek == JsonToken.NULL) reader.nextNull() else reader.skipValue()
            return
        }
        // JsonReader.nextString() rejects booleans, so read them explicitly.
        val value = (if (peek == JsonToken.BOOLEAN) reader.nextBoolean().toString() else reader.nextString()).trim()
        if (value.isBlank()) return
        // Only a digits-only key that fits in Int gives an id; a longer digit run gives null and
        // falls through to the title branch.
        val keyId = fieldName.trim().takeIf { it.matches(Regex("\\d+")) }?.toIntOrNull()
        val normalizedField = repository.normalizeJsonKey(fieldName)
        val keyTitle = fieldName.trim().takeIf { it.isNotBlank() && keyId == null && !isLikelyWrapperField(normalizedField) }
        val number = value.toDoubleOrNull()
        val synthesized = JsonObject()
        // Example: {"42":"News"} becomes {stream_id:42, name:"News"}, while {"42":"7"} gets no
        // name because its value is numeric; a key of "0" emits nothing.
        if (keyId != null && keyId > 0) {
            synthesized.addProperty(if (elementClass == XtreamSeries::class.java) "series_id" else "stream_id", keyId)
            if (number == null) synthesized.addProperty("name", value)
            emitElement(synthesized, keyId, if (number == null) value else null)
        } else if (keyTitle != null) {
            // Example: {"News":"42"} yields id 42 and name "News"; zero, negatives, non-numbers
            // and values above Int.MAX_VALUE are dropped, and 3.9 truncates to 3.
            val generatedId = number?.toLong()?.takeIf { it in 1..Int.MAX_VALUE }?.toInt()
            if (generatedId != null) {
                synthesized.addProperty(if (elementClass == XtreamSeries::class.java) "series_id" else "stream_id", generatedId)
                synthesized.addProperty("name", keyTitle)
                emitElement(synthesized, generatedId, keyTitle)
            }
        }
    }

    fun parseArray(depth: Int) {
        // Skipping the whole value moves the reader past it, so the caller's loop continues with
        // the next token.
        if (depth > 8 || !hasCapacity(scanned, scanLimit, result, resultLimit, timeBudgetMs, startedAtMs)) {
            reader.skipValue()
            return
        }
        reader.beginArray()
        while (reader.hasNext() && hasCapacity(scanned, scanLimit, result, resultLimit, timeBudgetMs, startedAtMs)) {
            when (reader.peek()) {
                JsonToken.BEGIN_OBJECT -> parseOne()
                JsonToken.BEGIN_ARRAY -> parseArray(depth + 1)
                JsonToken.NULL -> reader.nextNull()
                else -> reader.skipValue()
            }
        }
        // When the loop stopped on capacity, the remaining elements stay unread and the array is
        // not closed.
        if (reader.peek() == JsonToken.END_ARRAY) reader.endArray()
    }

    fun parseObject(depth: Int) {
        if (depth > 8 || !hasCapacity(scanned, scanLimit, result, resultLimit, timeBudgetMs, startedAtMs)) {
            reader.skipValue()
            return
        }
        reader.beginObject()
        while (reader.hasNext() && hasCapacity(scanned, scanLimit, result, resultLimit, timeBudgetMs, startedAtMs)) {
            val field = reader.nextName()
            val normalizedField = repository.normalizeJsonKey(field)
            // An error-like key only sets the flag; its value is still handled by the branches
            // below.
            if (normalizedField in setOf("error", "errors", "message")) providerError.element = true
            when (reader.peek()) {
                JsonToken.BEGIN_ARRAY -> parseArray(depth + 1)
                JsonToken.BEGIN_OBJECT -> {
                    // An object under a digits-only key, as in {"17":{...}}, becomes one item with
                    // 17 as its fallback id.
                    val numericFieldId = field.trim().takeIf { it.matches(Regex("\\d+")) }?.toIntOrNull()
                    if (numericFieldId != null) {
                        parseOne(fallbackId = numericFieldId)
                    } else if (normalizedField in singularItemFields) {
                        parseOne(fallbackName = field)
                    } else if (isLikelyWrapperField(normalizedField)) {
                        parseObject(depth + 1)
                    } else {
                        // Any other named object is parsed as one item, with the field name as its fallback name.
                        parseOne(fallbackName = field)
                    }
                }
                JsonToken.STRING, JsonToken.NUMBER, JsonToken.BOOLEAN -> parsePrimitiveMapEntry(field)
                JsonToken.NULL -> reader.nextNull()
                else -> reader.skipValue()
            }
        }
        if (reader.peek() == JsonToken.END_OBJECT) reader.endObject()
    }

    /**
     * A primitive or null root throws IOException.
     */
    fun parseRoot() {
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> parseArray(0)
            JsonToken.BEGIN_OBJECT -> parseObject(0)
            else -> throw IOException("Invalid catalog response")
        }
    }
}
