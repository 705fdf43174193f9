/*
 * Converts loosely typed JSON into a list of at most 64 distinct strings and writes such lists
 * back as a JSON array. A scalar is treated as text that may itself hold an encoded JSON array. A
 * real array contributes only its scalar items, while nested arrays, objects and nulls are
 * skipped; any other top-level token gives an empty list. Every item passes through
 * boundedListItem, and items it maps to null are dropped on both read and write.
 *
 * Leniently pulls integer ids out of JSON whose shape varies, either while streaming through a
 * Gson JsonReader or from an already parsed JsonElement tree. Scalars go through parseFlexibleInt.
 * Arrays and objects recurse with a depth counter, and anything at MAX_FLEXIBLE_NESTING is
 * dropped. Objects are resolved by key priority: single-id keys first, then id-list keys, then
 * maps keyed by numbers. The streaming list readers and collectInts apply the same priority, keep
 * distinct values in first-seen order and cap results at MAX_FLEXIBLE_LIST_ITEMS.
 */
package com.zalrevan.app.data

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Locale

private const val MAX_FLEXIBLE_ITEM_CHARS = 4096
private const val MAX_FLEXIBLE_LIST_ITEMS = 64
private const val MAX_FLEXIBLE_NESTING = 8
private const val MAX_FLEXIBLE_PRIMITIVE_CHARS = 16384
private const val MAX_STRINGIFIED_JSON_CHARS = 32768

/**
 * Trims before cutting, so the limit counts only the kept text; the default cap is
 * MAX_FLEXIBLE_PRIMITIVE_CHARS.
 */
internal fun String.boundedPrimitive(limit: Int = MAX_FLEXIBLE_PRIMITIVE_CHARS): String {
    return trim().take(limit)
}

/**
 * Text that is blank after trimming becomes null rather than an empty string.
 */
internal fun String.boundedListItem(): String? {
    return trim().take(MAX_FLEXIBLE_ITEM_CHARS).ifBlank { null }
}

/**
 * A whole-number parse is tried first and truncates fractions, so "12.9" gives 12 and "1e3" gives
 * 1000. Otherwise the first digit run with an optional minus is taken, so "id-42x" gives -42.
 * Results outside the Int range, or text with no digits, give null.
 */
internal fun parseFlexibleInt(raw: String): Int? {
    val value = raw.boundedPrimitive()
    value.toDoubleOrNull()?.toLong()?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.let { return it.toInt() }
    return Regex("-?\\d+").find(value)?.value?.toLongOrNull()?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
}

/**
 * Reduces the next value, whatever its shape, to one Int and consumes it, so the reader ends up
 * after that value; arrays and objects start the nesting count at 0.
 */
internal fun JsonReader.readFlexibleInt(): Int? = when (peek()) {
    JsonToken.NUMBER, JsonToken.STRING -> parseFlexibleInt(nextString())
    JsonToken.BEGIN_ARRAY -> readFirstIntFromArray(0)
    JsonToken.BEGIN_OBJECT -> readFirstIntFromObject(0)
    JsonToken.NULL -> { nextNull(); null }
    else -> { skipValue(); null }
}

/**
 * Yields the first element that produced a non-null Int, which may be zero or negative because
 * nothing filters here.
 */
private fun JsonReader.readFirstIntFromArray(depth: Int): Int? {
    if (depth >= MAX_FLEXIBLE_NESTING) {
        skipValue()
        return null
    }
    var first: Int? = null
    beginArray()
    while (hasNext()) {
        val value = when (peek()) {
            JsonToken.NUMBER, JsonToken.STRING -> parseFlexibleInt(nextString())
            JsonToken.BEGIN_ARRAY -> readFirstIntFromArray(depth + 1)
            JsonToken.BEGIN_OBJECT -> readFirstIntFromObject(depth + 1)
            JsonToken.NULL -> { nextNull(); null }
            else -> { skipValue(); null }
        }
        // The loop goes on after a hit so the whole array is consumed and endArray finds its
        // closing bracket.
        if (first == null) first = value
    }
    endArray()
    return first
}

/**
 * Lowercases, then strips everything outside a-z, 0-9 and underscore, so " Category-ID " becomes
 * "categoryid" and matches SINGLE_ID_KEYS.
 */
private fun normalizedJsonKey(value: String): String = value
    .trim()
    .lowercase(Locale.ROOT)
    .replace(Regex("[^a-z0-9_]+"), "")

/**
 * Normalized keys whose value is one id; these win over every other key when an object is reduced.
 */
private val SINGLE_ID_KEYS = setOf(
    "id",
    "category_id",
    "categoryid",
    "stream_id",
    "streamid",
    "series_id",
    "seriesid",
    "vod_id",
    "vodid",
    "episode_id",
    "episodeid",
    "value"
)

/**
 * Normalized keys whose value carries several ids; they are used only when no single-id key
 * yielded anything.
 */
private val ID_LIST_KEYS = setOf(
    "ids",
    "category_ids",
    "categoryids",
    "categories",
    "category_id_list",
    "categorylist",
    "category_list",
    "memberships",
    "groups",
    "group_ids",
    "groupids"
)

/**
 * Returns the first positive value under a single-id key, else the first positive value under any
 * key, else the first positive all-digit key name. For {"12":{"title":"News"}} the nested object
 * yields nothing, so the key gives 12.
 */
private fun JsonReader.readFirstIntFromObject(depth: Int): Int? {
    if (depth >= MAX_FLEXIBLE_NESTING) {
        skipValue()
        return null
    }
    var idCandidate: Int? = null
    var firstValue: Int? = null
    var numericKey: Int? = null
    beginObject()
    while (hasNext()) {
        val originalKey = nextName().take(MAX_FLEXIBLE_ITEM_CHARS)
        val key = normalizedJsonKey(originalKey)
        if (numericKey == null) {
            numericKey = originalKey.trim()
                .takeIf { it.matches(Regex("\\d+")) }
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
        }
        // Nested arrays or objects are flattened and only the first positive Int is kept, so [0,5]
        // contributes 5.
        val value = readIntValues(depth + 1).firstOrNull { it > 0 }
        if (firstValue == null) firstValue = value
        if (idCandidate == null && key in SINGLE_ID_KEYS) idCandidate = value
    }
    endObject()
    return idCandidate ?: firstValue ?: numericKey
}

/**
 * Flattens nested arrays into distinct positive ids in first-seen order, so [3,[3,4],"x5"] gives
 * [3,4,5].
 */
internal fun JsonReader.readIntListFromArray(depth: Int): List<Int> {
    if (depth >= MAX_FLEXIBLE_NESTING) {
        skipValue()
        return emptyList()
    }
    val values = LinkedHashSet<Int>(16)
    beginArray()
    while (hasNext()) {
        // Only as many new values are taken as there is room for below MAX_FLEXIBLE_LIST_ITEMS.
        readIntValues(depth + 1)
            .asSequence()
            .filter { it > 0 }
            .take(MAX_FLEXIBLE_LIST_ITEMS - values.size)
            .forEach(values::add)
    }
    endArray()
    return values.take(MAX_FLEXIBLE_LIST_ITEMS)
}

internal fun JsonReader.readIntListFromObject(depth: Int): List<Int> {
    if (depth >= MAX_FLEXIBLE_NESTING) {
        skipValue()
        return emptyList()
    }
    val singleIds = LinkedHashSet<Int>()
    val idLists = LinkedHashSet<Int>()
    val fallbackIds = LinkedHashSet<Int>()
    val numericKeys = LinkedHashSet<Int>()
    var numericKeysOnly = true
    beginObject()
    while (hasNext()) {
        val originalKey = nextName().take(MAX_FLEXIBLE_ITEM_CHARS)
        val key = normalizedJsonKey(originalKey)
        val numericKey = originalKey.trim()
            .takeIf { it.matches(Regex("\\d+")) }
            ?.toIntOrNull()
        if (numericKey != null) {
            if (numericKey > 0 && numericKeys.size < MAX_FLEXIBLE_LIST_ITEMS) numericKeys.add(numericKey)
        } else {
            numericKeysOnly = false
        }
        val values = readIntValues(depth + 1)
            .asSequence()
            .filter { it > 0 }
        val target = when (key) {
            in SINGLE_ID_KEYS -> singleIds
            in ID_LIST_KEYS -> idLists
            else -> fallbackIds
        }
        // All single-id keys together keep at most one id, so {"id":7,"category_id":9} keeps only
        // 7.
        val limit = if (key in SINGLE_ID_KEYS) 1 else MAX_FLEXIBLE_LIST_ITEMS
        values.take((limit - target.size).coerceAtLeast(0)).forEach(target::add)
    }
    endObject()
    // With only numeric keys, the Int values win, and otherwise the keys themselves:
    // {"1":"10","2":"20"} gives [10,20], while {"1":"Sports"} gives [1]. Mixed keys with no id key
    // are accepted only when exactly one value was found.
    val collected = when {
        singleIds.isNotEmpty() -> singleIds
        idLists.isNotEmpty() -> idLists
        numericKeysOnly && fallbackIds.isNotEmpty() -> fallbackIds
        numericKeysOnly -> numericKeys
        fallbackIds.size == 1 -> fallbackIds
        else -> emptyList()
    }
    return collected.take(MAX_FLEXIBLE_LIST_ITEMS)
}

/**
 * A scalar yields at most one Int, unfiltered; the list readers drop values that are not positive.
 */
private fun JsonReader.readIntValues(depth: Int): List<Int> = when (peek()) {
    JsonToken.NUMBER, JsonToken.STRING ->
        listOfNotNull(parseFlexibleInt(nextString()))
    JsonToken.BEGIN_ARRAY -> readIntListFromArray(depth)
    JsonToken.BEGIN_OBJECT -> readIntListFromObject(depth)
    JsonToken.NULL -> { nextNull(); emptyList() }
    else -> { skipValue(); emptyList() }
}

/**
 * Tree counterpart of the streaming readers with the same key priority; past MAX_FLEXIBLE_NESTING
 * it simply returns empty, since there is no reader position to advance.
 */
internal fun collectInts(element: JsonElement, depth: Int): List<Int> {
    if (depth >= MAX_FLEXIBLE_NESTING) return emptyList()
    return when {
        element.isJsonNull -> emptyList()
        element.isJsonPrimitive -> listOfNotNull(parseFlexibleInt(element.asJsonPrimitive.asString))
        element.isJsonArray -> {
            val values = LinkedHashSet<Int>()
            element.asJsonArray.forEach {
                // Once the cap is reached, later elements are not inspected.
                if (values.size < MAX_FLEXIBLE_LIST_ITEMS) values += collectInts(it, depth + 1)
                    .asSequence()
                    .filter { value -> value > 0 }
                    .take(MAX_FLEXIBLE_LIST_ITEMS - values.size)
            }
            values.toList()
        }
        element.isJsonObject -> {
            val obj = element.asJsonObject
            val singleIds = LinkedHashSet<Int>()
            val idLists = LinkedHashSet<Int>()
            val fallbackIds = LinkedHashSet<Int>()
            val numericKeys = LinkedHashSet<Int>()
            // An empty object starts as not numeric-only, and its result is empty either way.
            var numericKeysOnly = obj.entrySet().isNotEmpty()
            obj.entrySet().forEach { entry ->
                val originalKey = entry.key.take(MAX_FLEXIBLE_ITEM_CHARS)
                val key = normalizedJsonKey(originalKey)
                val numericKey = originalKey.trim()
                    .takeIf { it.matches(Regex("\\d+")) }
                    ?.toIntOrNull()
                if (numericKey != null) {
                    if (numericKey > 0 && numericKeys.size < MAX_FLEXIBLE_LIST_ITEMS) numericKeys.add(numericKey)
                } else {
                    numericKeysOnly = false
                }
                val values = collectInts(entry.value, depth + 1)
                    .asSequence()
                    .filter { it > 0 }
                val target = when (key) {
                    in SINGLE_ID_KEYS -> singleIds
                    in ID_LIST_KEYS -> idLists
                    else -> fallbackIds
                }
                val limit = if (key in SINGLE_ID_KEYS) 1 else MAX_FLEXIBLE_LIST_ITEMS
                values.take((limit - target.size).coerceAtLeast(0)).forEach(target::add)
            }
            val collected = when {
                singleIds.isNotEmpty() -> singleIds
                idLists.isNotEmpty() -> idLists
                numericKeysOnly && fallbackIds.isNotEmpty() -> fallbackIds
                numericKeysOnly -> numericKeys
                fallbackIds.size == 1 -> fallbackIds
                else -> emptyList()
            }
            collected.take(MAX_FLEXIBLE_LIST_ITEMS)
        }
        else -> emptyList()
    }
}

/**
 * Returns null for non-primitives and for values that are blank after bounding.
 */
internal fun JsonElement.primitiveText(): String? =
    takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString?.boundedPrimitive()?.ifBlank { null }

class FlexibleStringListAdapter : TypeAdapter<List<String>>() {
    override fun read(reader: JsonReader): List<String>? {
        return when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER, JsonToken.BOOLEAN -> parseStringValue(if (reader.peek() == JsonToken.BOOLEAN) reader.nextBoolean().toString() else reader.nextString())
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BEGIN_ARRAY -> {
                val values = mutableListOf<String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    when (reader.peek()) {
                        JsonToken.STRING, JsonToken.NUMBER, JsonToken.BOOLEAN -> (if (reader.peek() == JsonToken.BOOLEAN) reader.nextBoolean().toString() else reader.nextString())
                            .boundedListItem()
                            ?.takeIf { values.size < 64 && it !in values }
                            ?.let { values += it }
                        JsonToken.NULL -> reader.nextNull()
                        else -> reader.skipValue()
                    }
                }
                // The loop has consumed every element by this point, so endArray leaves the reader
                // just past the array.
                reader.endArray()
                values.distinct().take(64)
            }
            else -> {
                reader.skipValue()
                emptyList()
            }
        }
    }

    override fun write(writer: JsonWriter, value: List<String>?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginArray()
        value.asSequence()
            .mapNotNull { it.boundedListItem() }
            .distinct()
            .take(64)
            .forEach(writer::value)
        writer.endArray()
    }

    // Accepts a JSON-encoded array of primitives, or a single plain value.
    private fun parseStringValue(raw: String): List<String> {
        val text = raw.boundedPrimitive(32768)
        if (text.isBlank()) return emptyList()
        // Only bracketed text is parsed as a JSON array; any parse failure returns an empty list.
        if (text.startsWith("[") && text.endsWith("]")) {
            return runCatching {
                JsonParser.parseString(text).asJsonArray.asSequence()
                    .mapNotNull { element -> element.primitiveText()?.boundedListItem() }
                    .distinct()
                    .take(64)
                    .toList()
            }.getOrDefault(emptyList())
        }
        // Any other non-blank text becomes a single-item list, or an empty list if boundedListItem
        // rejects it.
        return listOfNotNull(text.boundedListItem())
    }
}
