/*
 * Maps notice keys to dialog screen indexes, sending unknown keys to 6, and picks a notice from
 * the time left.
 */
package com.zalrevan.app.ui.trial

object TrialMilestones {
    const val HOUR = 3_600_000L
    fun screen(key: String) = when (key) {
        "welcome" -> 0
        "twelve" -> 1
        "six" -> 2
        "three" -> 3
        "half_hour" -> 3
        "expired" -> 4
        "challenge" -> 5
        else -> 6
    }

    fun due(expiresAt: Long, now: Long): String? {
        if (now >= expiresAt) return "expired"
        // For example, 20 minutes left is 1,200,000 ms, within 1,800,000, so it returns half_hour.
        if (expiresAt - now <= 30 * 60 * 1000) return "half_hour"
        return null
    }
}
