/*
 * Converts loosely typed JSON into a list of at most 64 distinct strings and writes such lists
 * back as a JSON array. A scalar is treated as text that may itself hold an encoded JSON array. A
 * real array contributes only its scalar items, while nested arrays, objects and nulls are
 * skipped; any other top-level token gives an empty list. Every item passes through
 * boundedListItem, and items it maps to null are dropped on both read and write.
 */
package com.zalrevan.app.data

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FlexibleStringListAdapter : TypeAdapter<List<String>>() {
    override fun read(reader: JsonReader): List<String>? {
        return when (reader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER, JsonToken.BOOLEAN -> parseStringValue(reader.nextString())
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BEGIN_ARRAY -> {
                val values = mutableListOf<String>()
                reader.beginArray()
                while (reader.hasNext()) {
                    when (reader.peek()) {
                        JsonToken.STRING, JsonToken.NUMBER, JsonToken.BOOLEAN -> reader
                            .nextString()
                            .boundedListItem()
                            ?.takeIf { values.size < 64 }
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
