/*
 * Holds one football agenda in memory for a single account and returns it for at most 180 seconds,
 * keeping only games that are still running. All methods are synchronized on the instance.
 */
package com.zalrevan.app.data

import java.time.OffsetDateTime

class SportsAgendaMemory(
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    private var owner: String? = null
    private var savedAt: Long = 0L
    private var value: FootballAgenda? = null

    @Synchronized
    fun clear() {
        owner = null
        savedAt = 0L
        value = null
    }

    @Synchronized
    fun put(account: String?, agenda: FootballAgenda) {
        // A blank account or a disabled agenda empties the cache instead of storing anything.
        if (account.isNullOrBlank() || !agenda.enabled) {
            clear()
            return
        }
        owner = account
        savedAt = now()
        value = agenda
    }

    @Synchronized
    fun get(account: String?): FootballAgenda? {
        if (account.isNullOrBlank() || owner != account) {
            return null
        }

        val age = now() - savedAt
        // Age is in milliseconds. For example, an agenda saved at 1,000,000 and read at 1,181,000
        // has an age of 181,000, which is past the 180,000 limit. A negative age, caused by the
        // clock moving back, is also refused.
        if (age !in 0..(180 * 1000L)) {
            return null
        }

        return value?.let { agenda ->
            // Keep only games that have not ended yet and have at least one valid channel
            val currentItems = agenda.items
                .orEmpty()
                .filter { game ->
                    val end = runCatching {
                        OffsetDateTime.parse(game.ends_at).toInstant().toEpochMilli()
                    }.getOrNull()
                    // Games whose ends_at cannot be parsed are dropped.
                    end != null && end > now() && game.channels.orEmpty().any { it.id > 0 }
                }
            agenda.copy(items = currentItems, fromCache = true)
        }
    }
}
