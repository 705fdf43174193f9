/*
 * How long playable home data stays fresh in the stale-while-revalidate cache. Home rows such as
 * today's games carry stream links and live states that change during the day, so they are kept
 * for 3 minutes (180,000 ms), the same interval at which the home screen refreshes today's games.
 */
package com.zalrevan.app.ui.home

object PlaybackCachePolicy {
    const val HOME_MS = 3 * 60 * 1000L
}
