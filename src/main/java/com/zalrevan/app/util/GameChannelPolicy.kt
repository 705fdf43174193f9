/*
 * Scores a channel name by the quality tokens it contains, with a higher score meaning preferred.
 */
package com.zalrevan.app.util

object GameChannelPolicy {

    fun priority(name: String): Int {
        val normalized = name.lowercase()
        val tokens = normalized.split(Regex("[^a-z0-9]+")).toSet()
        return when {
            // Checks run top down on whole tokens. "Sport FHD" scores 4 and "Sport HD 4K" scores
            // 3. "sportHD" scores 1, because it is a single token.
            tokens.any { token -> token in setOf("fhd", "1080p") } -> 4
            tokens.any { token -> token in setOf("hd", "720p") } -> 3
            tokens.any { token -> token in setOf("sd", "480p") } -> 2
            tokens.any { token -> token in setOf("4k", "uhd", "hevc", "h265") } -> 0
            else -> 1
        }
    }
}
