/*
 * Decides whether playback may proceed, using a customer subscription fetched by token or, without
 * a token, a username/password screen authentication. check sends the request to one source, turns
 * its strict JSON flags and expiry into Allowed, Denied or Transient, then shortens any timed
 * grant by the call's duration. Failures are classified by HTTP status; 401 or 403 become Denied
 * only when the error confirms it, and everything else is Transient.
 */
package com.zalrevan.app.ui.trial

import android.os.SystemClock
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.data.CustomerApiException
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSubscription
import com.zalrevan.app.data.PlaybackAuthResponse
import com.zalrevan.app.data.ScreenApiGateway
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * The defaults call the gateways and SystemClock; passing other functions replaces those sources.
 */
class PlaybackAuthorizationChecker(
    private val customer: suspend (String) -> CustomerSubscription = { CustomerApiGateway.subscription(it) },
    private val screen: suspend (String, String) -> PlaybackAuthResponse? = { username, password ->
        ScreenApiGateway.authenticateForPlayback(username, password)
    },
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() }
    ) {
    suspend fun check(request: PlaybackAuthorizationRequest): PlaybackAuthorization {
        val checkedAt = elapsedRealtime.invoke()
        return try {
            // A non-null customerToken always takes the customer path, so the screen call runs
            // only when the token is null.
            val authorization = request.customerToken
                ?.let { checkCustomer(customer.invoke(it)) }
                ?: checkScreen(screen.invoke(request.username, request.password))
            (authorization as? PlaybackAuthorization.Allowed)?.validForMs?.let { initialGrant ->
                val remaining = initialGrant - (elapsedRealtime.invoke() - checkedAt).coerceAtLeast(0L)
                if (remaining > 0L) PlaybackAuthorization.Allowed(remaining)
                else PlaybackAuthorization.Denied(reason = "expired")
            } ?: authorization
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being reported as
            // Transient.
            throw error
        } catch (error: Exception) {
            val status = when (error) {
                is CustomerApiException -> error.status
                is HttpException -> error.code()
                else -> null
            }
            // A 401 or 403 without a recognised reason stays Transient, so an ambiguous rejection
            // does not end playback.
            if (status == 401 || status == 403) {
                if (confirmedDenial(error)) {
                    PlaybackAuthorization.Denied(reason = "http_$status")
                } else {
                    PlaybackAuthorization.Transient("http_$status")
                }
            } else {
                // Other statuses keep their code, e.g. "http_500"; errors without a status become
                // "transport_or_response".
                PlaybackAuthorization.Transient(status?.let { "http_$it" } ?: "transport_or_response")
            }
        }
    }

    private fun confirmedDenial(error: Exception): Boolean {
        val known = setOf(
            "unauthorized", "invalid_credentials", "session_expired", "invalid_token",
            "revoked", "account_disabled", "account_banned", "subscription_expired", "no_session",
        )
        // Customer errors are judged only by their code against the known set.
        if (error is CustomerApiException) return error.code in known
        val httpError = error as? HttpException ?: return false
        // Any failure reading or parsing the error body counts as unconfirmed.
        return runCatching {
            val json = JsonParser.parseString(httpError.response()?.errorBody()?.string()).asJsonObject
            // Only a real JSON false for active or can_play, or a known string error, confirms the
            // denial.
            json.strictBoolean("active") == false || json.strictBoolean("can_play") == false ||
                json.get("error")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString in known
        }.getOrDefault(false)
    }
    private fun checkCustomer(value: CustomerSubscription): PlaybackAuthorization {
        val life = value.lifecycle ?: return PlaybackAuthorization.Transient("missing_lifecycle")
        val canPlay = life.strictBoolean("can_play") ?: return PlaybackAuthorization.Transient("missing_can_play")
        if (!canPlay) return PlaybackAuthorization.Denied(value.trial, life.strictBoolean("challenge_eligible") == true)
        // A missing or blank expiry grants playback without a time limit. A present expiry that
        // cannot be read together with a server clock is reported as transient instead.
        val expectedAt = value.expiresAt?.takeIf { it.isNotBlank() }?.let(TrialLifecycle::parseTime)
        // A non-string server_now may throw here and end up in check's generic Transient branch.
        val serverNow = life["server_now"]?.takeUnless(JsonElement::isJsonNull)?.asString
            ?.let(TrialLifecycle::parseTime)
        // The expiry check runs only when expiresAt is present and non-blank.
        if (value.expiresAt?.isNotBlank() == true && (expectedAt == null || serverNow == null)) {
            return PlaybackAuthorization.Transient("invalid_expiry_clock")
        }
        return remainingGrant(expectedAt, serverNow)
    }

    private fun checkScreen(value: PlaybackAuthResponse?): PlaybackAuthorization {
        val body = value?.body ?: return PlaybackAuthorization.Transient("empty_auth")
        val active = body.strictBoolean("active") ?: return PlaybackAuthorization.Transient("missing_active")
        if (!active) return PlaybackAuthorization.Denied()
        val canPlay = body.strictBoolean("can_play") ?: return PlaybackAuthorization.Transient("missing_can_play")
        if (!active || !canPlay) {
            // The trial flag is true only for the string "1".
            return PlaybackAuthorization.Denied(body["is_trial"]?.asString == "1")
        }

        val rawExpiry = body["exp_date"]?.takeUnless(JsonElement::isJsonNull)?.asString
            ?.takeIf { it.isNotBlank() && it != "0" }
        // Either Unix seconds or a formatted time.
        val epochSeconds = rawExpiry?.toLongOrNull()?.takeIf { it in 1..9_223_372_036_854_775 }
        val expectedAt = epochSeconds?.times(1_000) ?: rawExpiry?.let(TrialLifecycle::parseTime)
        val rawServerNow = body["server_now"]?.takeUnless(JsonElement::isJsonNull)?.asString
        // server_now is tried as formatted time first, then as Unix seconds.
        val serverNow = rawServerNow?.let(TrialLifecycle::parseTime)
            ?: rawServerNow?.toLongOrNull()?.takeIf { it in 1..9_223_372_036_854_775 }?.times(1_000)
            ?: value.serverNowMs // Falls back to the response's own server clock.
        // Expiry absent, blank or "0" means unlimited; a present expiry needs both it and a clock.
        if (rawExpiry != null && (expectedAt == null || serverNow == null)) {
            return PlaybackAuthorization.Transient("invalid_expiry_clock")
        }
        return remainingGrant(expectedAt, serverNow)
    }

    // Returns the time left before expiry, e.g. expectedAt 1_000_000 and serverNow 940_000 give
    // Allowed(60_000).
    private fun remainingGrant(expectedAt: Long?, serverNow: Long?): PlaybackAuthorization {
        if (expectedAt == null || serverNow == null) return PlaybackAuthorization.Allowed()
        if (expectedAt <= serverNow) return PlaybackAuthorization.Denied(reason = "expired")
        return PlaybackAuthorization.Allowed(expectedAt - serverNow)
    }

    // Returns null for missing, JSON null, strings like "true" or numbers, so callers treat those
    // as missing.
    private fun JsonObject.strictBoolean(name: String): Boolean? =
        get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
}
