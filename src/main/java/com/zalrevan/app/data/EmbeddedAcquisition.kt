/*
 * Reports a one-time distribution receipt bundled with the app and records when it has been
 * acknowledged. pending returns an already stored receipt if there is one. Otherwise it reads the
 * bundled JSON or the override, validates it through parse and persists it with a synchronous
 * commit. acknowledge moves a matching receipt to the finished key, so pending never returns it
 * again. Both methods are synchronized on the instance, and both throw code 503 when storage
 * fails.
 */
package com.zalrevan.app.data

import android.content.Context
import com.google.gson.JsonParser
import java.io.IOException

class EmbeddedAcquisition(
    private val context: Context,
    private val assetOverride: (() -> String?)? = null
) {
    private val prefs get() = context.getSharedPreferences("pending_app_acquisition_v1", Context.MODE_PRIVATE)

    @Synchronized
    @Throws(CustomerApiException::class, IOException::class)
    fun pending(): String? {
        prefs.getString("receipt", null)?.let { return it }
        val raw = (
            if (assetOverride != null) {
                assetOverride.invoke()
            } else {
                // Listing the directory first lets a missing asset yield null instead of an
                // exception.
                context.assets.list("zalrevan")
                    ?.takeIf { "acquisition.json" in it }
                    ?.let { context.assets.open(ASSET).bufferedReader().use { reader -> reader.readText() } }
            }
            ) ?: return null
        val next = parse(raw)
        // A receipt that was already acknowledged is never reported again.
        if (prefs.getString("finished_receipt", null) == next) return null
        if (!prefs.edit().putString("receipt", next).commit()) {
            throw CustomerApiException(503, "attribution_storage_failed")
        }
        return next
    }

    @Synchronized
    @Throws(CustomerApiException::class)
    fun acknowledge(receipt: String?) {
        receipt ?: return
        // Only the receipt currently pending can be acknowledged; any other value is ignored.
        if (prefs.getString("receipt", null) != receipt) return
        if (!prefs.edit().putString("finished_receipt", receipt).remove("receipt").commit()) {
            throw CustomerApiException(503, "attribution_storage_failed")
        }
    }

    /**
     * Stores at most 150 characters, written asynchronously.
     */
    fun rememberName(name: String) { prefs.edit().putString("affiliate_name", name.take(150)).apply() }

    companion object {
        const val ASSET = "zalrevan/acquisition.json"

        @Throws(CustomerApiException::class)
        internal fun parse(raw: String): String = try {
            if (raw.length > 8192) throw IllegalArgumentException()
            val root = JsonParser.parseString(raw).asJsonObject
            if (root["schema"]?.asInt != 1 || root["channel"]?.asString != "direct-apk") throw IllegalArgumentException()
            val receipt = root["distribution_receipt"]?.asString.orEmpty()
            if (!receipt.matches(Regex("[A-Za-z0-9_-]{43}"))) throw IllegalArgumentException()
            receipt
        } catch (_: Exception) {
            throw CustomerApiException(400, "attribution_invalid")
        }
    }
}
