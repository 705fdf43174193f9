/*
 * Converts loosely typed JSON into a list of positive integers and writes such lists back as a
 * JSON array. Reading picks a path from the next token: a number becomes at most one value, a
 * string is parsed as embedded JSON or scanned for digits, and arrays or objects go to helpers
 * starting at depth 0. Any other token is skipped and gives an empty list. Writing and string
 * parsing both keep only positive, first-seen values, capped at 64.
 */
package com.zalrevan.app.data

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FlexibleIntListAdapter : TypeAdapter<List<Int>>() {
    override fun read(reader: JsonReader): List<Int>? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            // This path yields at most one element; a zero, negative or unparseable value leaves
            // the list empty.
            JsonToken.NUMBER -> listOfNotNull(parseFlexibleInt(reader.nextString())).filter { it > 0 }
            JsonToken.STRING -> parseIntListString(reader.nextString())
            JsonToken.BEGIN_ARRAY -> reader.readIntListFromArray(0)
            JsonToken.BEGIN_OBJECT -> reader.readIntListFromObject(0)
            else -> {
                reader.skipValue()
                emptyList()
            }
        }
    }

    override fun write(writer: JsonWriter, value: List<Int>?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginArray()
        value.asSequence()
            .filter { it > 0 }
            .distinct()
            .take(64)
            .forEach(writer::value)
        writer.endArray()
    }

    // Accepts JSON-encoded arrays/objects, or free text from which positive integers are extracted.
    private fun parseIntListString(raw: String): List<Int> {
        val value = raw.boundedPrimitive(32768)
        if (value.isBlank()) return emptyList()
        // Only text wrapped in matching brackets goes to the JSON parser, and a parse failure
        // returns an empty list rather than falling back to digit scanning.
        if ((value.startsWith("[") && value.endsWith("]")) || (value.startsWith("{") && value.endsWith("}"))) {
            return runCatching {
                collectInts(JsonParser.parseString(value), 0)
                    .asSequence()
                    .filter { it > 0 }
                    .distinct()
                    .take(64)
                    .toList()
            }.getOrDefault(emptyList())
        }
        // The minus sign is captured so negatives are dropped instead of becoming positive: "ids
        // 3, -5, 3, 12" gives [3, 12]. Digit runs beyond Int range fail toIntOrNull and are
        // skipped.
        return Regex("-?\\d+").findAll(value)
            .mapNotNull { it.value.toIntOrNull() }
            .filter { it > 0 }
            .distinct()
            .take(64)
            .toList()
    }
}
