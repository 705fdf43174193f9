/*
 * Accepts an invite link from either host with a 16-character id and rewrites it to the app host;
 * anything else gives null.
 */
package com.zalrevan.app.ui.trial

object TrialInviteUrl {
    private val accepted = Regex("^https://(?:links\\.example/r/t/|app\\.example/convite/)([A-Za-z0-9_-]{16})$")

    fun branded(raw: String?): String? {
        val id = accepted.matchEntire(raw.orEmpty())?.groupValues?.get(1) ?: return null
        return "https://app.example/convite/$id"
    }
}
