/*
 * Gson adapter for Int values: it writes the number unchanged and reads through readFlexibleInt,
 * using 0 when that returns null.
 */
package com.zalrevan.app.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class FlexibleIntAdapter : TypeAdapter<Int>() {
    override fun write(writer: JsonWriter, value: Int) { writer.value(value) }
    override fun read(reader: JsonReader): Int = reader.readFlexibleInt() ?: 0
}
