/*
 * Trims and truncates optional strings to fixed per-field character limits, so null always becomes
 * an empty string and nothing returned exceeds its field's cap.
 */
package com.zalrevan.app.util

object IntentPayloadLimiter {
    fun title(value: String?): String = compact(value, maxChars = 240)

    fun description(value: String?): String = compact(value, maxChars = 4_000)

    fun url(value: String?): String = compact(value, maxChars = 4_096)

    fun category(value: String?): String = compact(value, maxChars = 180)

    fun duration(value: String?): String = compact(value, maxChars = 80)

    fun rating(value: String?): String = compact(value, maxChars = 32)

    fun timestamp(value: String?): String = compact(value, maxChars = 64)

    private fun compact(value: String?, maxChars: Int): String {
        // Trimming happens before truncation, so surrounding whitespace never uses up the limit;
        // for example, "  abc  " with a cap of 2 gives "ab".
        return value?.trim()?.take(maxChars).orEmpty()
    }
}
