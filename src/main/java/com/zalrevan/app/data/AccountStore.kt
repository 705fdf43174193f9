/*
 * Caches a parsed copy of the account's user info in private shared preferences and reads it back,
 * optionally only for a matching username. save converts the raw string fields to typed values,
 * writes them and returns the snapshot even if the write failed. read rebuilds the snapshot and
 * turns the stored sentinels back into nulls. If reading throws, it wipes the whole store. clear
 * removes every key.
 */
package com.zalrevan.app.data

import android.content.Context
import android.content.SharedPreferences
import com.zalrevan.app.model.XtreamUserInfo
import com.zalrevan.app.util.PerformanceTrace

class AccountStore(context: Context) {
    /**
     * Taken from the application context, so the store does not keep a reference to the caller's
     * context.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun save(username: String, user: XtreamUserInfo): AccountSnapshot {
        val snapshot = AccountSnapshot(
            username = username,
            status = user.status,
            expirationEpochSeconds = user.expirationDate?.toLongOrNull(),
            isTrial = user.isTrial == "1" || user.isTrial.equals("true", ignoreCase = true),
            activeConnections = user.activeConnections?.toIntOrNull(),
            maxConnections = user.maxConnections?.toIntOrNull(),
            updatedAt = System.currentTimeMillis()
        )
        // Write errors are logged and swallowed. apply commits asynchronously, so the returned
        // snapshot may not be on disk yet.
        runCatching {
            preferences.edit()
                .putString(KEY_USERNAME, snapshot.username)
                .putString(KEY_STATUS, snapshot.status)
                .putLong(KEY_EXPIRATION, snapshot.expirationEpochSeconds ?: NO_EXPIRATION)
                .putBoolean(KEY_IS_TRIAL, snapshot.isTrial)
                .putInt(KEY_ACTIVE_CONNECTIONS, snapshot.activeConnections ?: UNKNOWN_NUMBER)
                .putInt(KEY_MAX_CONNECTIONS, snapshot.maxConnections ?: UNKNOWN_NUMBER)
                .putLong(KEY_UPDATED_AT, snapshot.updatedAt)
                .apply()
        }.onFailure { error ->
            PerformanceTrace.error("account_cache_write_failed", error)
        }
        return snapshot
    }

    fun read(expectedUsername: String? = null): AccountSnapshot? {
        return runCatching {
            // runCatching is inline, so this return exits read itself. A missing or blank username
            // means there is no cached account.
            val username = preferences.getString(KEY_USERNAME, null)?.takeIf(String::isNotBlank)
                ?: return null
            // A null or blank expectedUsername skips the check. For example, a cached "alice" read
            // with "bob" expected gives null.
            if (!expectedUsername.isNullOrBlank() && username != expectedUsername) return null
            val expiration = preferences.getLong(KEY_EXPIRATION, NO_EXPIRATION)
            val activeConnections = preferences.getInt(KEY_ACTIVE_CONNECTIONS, UNKNOWN_NUMBER)
            val maxConnections = preferences.getInt(KEY_MAX_CONNECTIONS, UNKNOWN_NUMBER)
            AccountSnapshot(
                username = username,
                status = preferences.getString(KEY_STATUS, null),
                expirationEpochSeconds = expiration.takeUnless { it == NO_EXPIRATION },
                isTrial = preferences.getBoolean(KEY_IS_TRIAL, false),
                activeConnections = activeConnections.takeUnless { it == UNKNOWN_NUMBER },
                maxConnections = maxConnections.takeUnless { it == UNKNOWN_NUMBER },
                updatedAt = preferences.getLong(KEY_UPDATED_AT, 0L)
            )
        }.onFailure { error ->
            PerformanceTrace.error("account_cache_read_failed", error)
            // A failed read, such as a key holding a different type, clears the store so later
            // reads do not fail the same way.
            runCatching { preferences.edit().clear().apply() }
        }.getOrNull()
    }

    /**
     * Failures are ignored without logging.
     */
    fun clear() {
        runCatching { preferences.edit().clear().apply() }
    }

    companion object {
        private const val PREFERENCES_NAME = "zalrevan_account_v1"
        private const val KEY_USERNAME = "username"
        private const val KEY_STATUS = "status"
        private const val KEY_EXPIRATION = "expiration"
        private const val KEY_IS_TRIAL = "is_trial"
        private const val KEY_ACTIVE_CONNECTIONS = "active_connections"
        private const val KEY_MAX_CONNECTIONS = "max_connections"
        private const val KEY_UPDATED_AT = "updated_at"
        // Sentinels stored in place of missing (null) values.
        private const val NO_EXPIRATION = Long.MIN_VALUE
        private const val UNKNOWN_NUMBER = Int.MIN_VALUE
    }
}
