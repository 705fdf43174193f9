/*
 * Reads a JSON scalar as a bounded, non-blank string. Null and blank text become null, and arrays
 * or objects are skipped and also give null. Writing applies the same bounding and blank check, so
 * a blank string is written as JSON null.
 */
package com.zalrevan.app.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FlexibleNullableStringAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader): String? {
        return when (reader.peek()) {
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
                .boundedPrimitive()
                ?.ifBlank { null }
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    override fun write(writer: JsonWriter, value: String?) {
        val boundedValue = value?.boundedPrimitive()?.ifBlank { null }
        if (boundedValue == null) writer.nullValue() else writer.value(boundedValue)
    }
}
