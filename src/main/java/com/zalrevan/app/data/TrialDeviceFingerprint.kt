/*
 * Adds a one-way SHA-256 device identifier to a Gson JSON body, built from the Android ID and
 * several Build hardware fields. append reads the values and passes them to hash. If hash returns
 * null or anything throws, the body is left unchanged, so both added fields are optional.
 */
package com.zalrevan.app.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object TrialDeviceFingerprint {

    fun append(body: JsonObject, context: Context) {
        // runCatching catches both a failing settings lookup and NoSuchAlgorithmException from
        // hash; either one ends in null and an early return.
        val hash = runCatching {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )
            hash(
                androidId = androidId,
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                board = Build.BOARD,
                hardware = Build.HARDWARE,
            )
        }.getOrNull() ?: return

        body.addProperty("device_fingerprint", hash)
        body.addProperty("device_fingerprint_version", 1)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun hash(
        androidId: String?,
        manufacturer: String,
        model: String,
        board: String,
        hardware: String,
    ): String? {
        // A null ID becomes an empty string, so the blank check below rejects it.
        val normalizedAndroidId = androidId?.trim()?.lowercase().orEmpty()
        // Blank, all-zero and the shared sentinel ID don't identify a device.
        if (normalizedAndroidId.isBlank() || normalizedAndroidId.all { it == '0' } || normalizedAndroidId == SENTINEL_ANDROID_ID) {
            return null
        }
        // Every part is trimmed and lowercased, so differences in case or whitespace don't change
        // the digest.
        val parts = listOf(normalizedAndroidId, manufacturer, model, board, hardware)
            .map { it.trim().lowercase() }
        // Putting each part's length before it keeps boundaries unambiguous: "ab","c" gives
        // "|2:ab|1:c", while "a","bc" gives "|1:a|2:bc".
        val input = buildString {
            append("zalrevan-trial-v1")
            parts.forEach { part ->
                append("|")
                append(part.length)
                append(":")
                append(part)
            }
        }
        // The result is 64 lowercase hex characters. Masking with 0xff stops negative bytes from
        // sign-extending.
        return MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    private const val SENTINEL_ANDROID_ID = "9774d56d682e549c"
}
