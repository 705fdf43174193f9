/*
 * Reads an Int through the shared readFlexibleInt helper and writes null as JSON null, otherwise
 * as a number.
 */
package com.zalrevan.app.data

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class FlexibleNullableIntAdapter : TypeAdapter<Int>() {
    override fun read(reader: JsonReader): Int? = reader.readFlexibleInt()

    override fun write(writer: JsonWriter, value: Int?) {
        if (value == null) writer.nullValue() else writer.value(value)
    }
}
