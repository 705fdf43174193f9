/*
 * Turns manifest JSON into an update offer, returning null unless every field passes validation.
 */
package com.zalrevan.app.update

import java.net.URI
import org.json.JSONObject

data class UpdateManifest(
    val versionCode: Long, val versionName: String, val packageName: String, val apkUrl: String,
    val sha256: String, val sizeBytes: Long, val minSdk: Int, val notes: String
) {
    companion object {
        /**
         * A missing required key, bad JSON or malformed URL throws inside runCatching and yields
         * null; minSdk defaults to 21.
         */
        fun parse(json: String, expectedPackage: String, current: Long, sdk: Int): UpdateManifest? = runCatching {
            val o = JSONObject(json)
            // The hash is lowercased first, so uppercase hex still passes the lowercase-only
            // pattern below.
            val m = UpdateManifest(o.getLong("versionCode"), o.getString("versionName"), o.getString("packageName"),
                o.getString("apkUrl"), o.getString("sha256").lowercase(), o.getLong("sizeBytes"),
                o.optInt("minSdk", 21), o.optString("notes", "Melhorias disponíveis."))
            val uri = URI(m.apkUrl)
            // A URL without a host gives null, mapped to empty so the blank check rejects it.
            val host = uri.host ?: ""
            // Only a newer, compatible build of up to 512 MiB with a hex SHA-256 and a plain https URL is accepted
            if (m.packageName != expectedPackage || m.versionCode <= current || m.minSdk > sdk ||
                m.sizeBytes !in 1..536_870_912L || !m.sha256.matches(Regex("[0-9a-f]{64}")) ||
                uri.scheme != "https" || host.isBlank() || uri.userInfo != null || uri.fragment != null
            ) null else m
        }.getOrNull()
    }
}
