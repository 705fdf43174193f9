/*
 * Wraps the customer account HTTP API so callers get typed results instead of raw JSON. Each
 * public suspend function builds a JSON body, calls the shared Retrofit service and passes the
 * response through unwrap. unwrap is the one place where a non-2xx response becomes a
 * CustomerApiException carrying the status code and the server's "error" string, so callers only
 * need to catch that one type. Parsing is lenient: the opt helpers turn type mismatches into
 * defaults, and findString and extractStreamingCredentials search the whole JSON tree instead of a
 * fixed path. Authenticated calls take the raw token and prefix it through bearer.
 */
package com.zalrevan.app.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.ZalrevanApplication
import com.zalrevan.app.ui.trial.TrialInviteUrl
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CustomerApiGateway {
    /**
     * The URL is trimmed and forced to end in a slash because Retrofit's baseUrl rejects a URL
     * whose path has no trailing slash.
     */
    internal val baseUrl = "https://customer-api.example/zalrevan-admin-api/".trim().let { if (it.endsWith('/')) it else "$it/" }
    /**
     * The service and its OkHttp client are built once, on the first call, and every function here
     * shares them.
     */
    private val service: CustomerApiService by lazy {
        // Calls beyond 4 in total, or beyond 3 to one host, are queued by the dispatcher rather
        // than failed.
        val dispatcher = Dispatcher().apply {
            maxRequests = 4
            maxRequestsPerHost = 3
        }
        val client = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectionPool(ConnectionPool(4, 5, TimeUnit.MINUTES))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
        Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(GsonConverterFactory.create()).build().create(CustomerApiService::class.java)
    }

    /**
     * Only the identifier is trimmed; the password is sent exactly as typed. A response without
     * "token" fails in parseAuth.
     */
    suspend fun login(identifier: String, password: String) = parseAuth(unwrap(service.login(JsonObject().apply { addProperty("identifier", identifier.trim()); addProperty("password", password) })))
    // Device fingerprint is best effort; the request goes out without it if collecting fails.
    private fun trialEvidence(body: JsonObject) = body.apply { runCatching { TrialDeviceFingerprint.append(this, ZalrevanApplication.instance) } }

    suspend fun register(name: String, phone: String, email: String, password: String) =
        unwrap(service.register(trialEvidence(JsonObject().apply { addProperty("name",name.trim()); addProperty("phone",normalizePhone(phone)); addProperty("email",email.trim().lowercase()); addProperty("password", password) }))).let {
            // The verification token is looked for anywhere in the response under four spellings;
            // without it registration cannot continue, so a 502 is thrown. Delivery counts as
            // pending only when the field is present, non-null and true.
            CustomerRegistrationResult(findString(it, setOf("request_token","requestToken","verification_token","verificationToken")) ?: throw CustomerApiException(502,"verification_token_missing"), findString(it, setOf("message")), findString(it, setOf("verification_channel")), it.get("verification_delivery_pending")?.takeIf { value -> !value.isJsonNull }?.asBoolean == true)
        }

    suspend fun resendVerification(requestToken: String): CustomerRegistrationResult {
        val json = unwrap(service.resendVerification(JsonObject().apply { addProperty("request_token", requestToken) }))
        // Unlike register, a reply without a token falls back to the token that was sent, so the
        // caller keeps a usable value.
        return CustomerRegistrationResult(findString(json, setOf("request_token","requestToken","verification_token","verificationToken")) ?: requestToken, findString(json, setOf("message")), findString(json, setOf("verification_channel")), json.get("verification_delivery_pending")?.takeIf { !it.isJsonNull }?.asBoolean == true)
    }

    /**
     * Only the digits of the code are sent, so "12 34-56" goes out as "123456".
     */
    suspend fun confirmVerification(requestToken: String, code: String) =
        parseAuth(unwrap(service.confirmVerification(trialEvidence(JsonObject().apply { addProperty("request_token",requestToken); addProperty("code",code.filter(Char::isDigit)) }))))

    /**
     * Returns the first username/password pair found anywhere in the reply, or null if there is
     * none.
     */
    suspend fun access(token: String) = extractStreamingCredentials(unwrap(service.access(bearer(token))))
    /**
     * The trial retry body is empty apart from the device fingerprint fields.
     */
    suspend fun retryTrial(token: String) = extractStreamingCredentials(unwrap(service.retryTrial(bearer(token), trialEvidence(JsonObject()))))
    /**
     * A missing "plans" array gives an empty list. Non-object entries and plans whose id is not
     * positive are dropped.
     */
    suspend fun plans(token: String) = (unwrap(service.plans(bearer(token))).getAsJsonArray("plans") ?: JsonArray()).mapNotNull { it.asJsonObjectOrNull()?.toPlan() }
    suspend fun subscription(token: String): CustomerSubscription {
        val sub = unwrap(service.subscription(bearer(token))).getAsJsonObject("subscription") ?: throw CustomerApiException(502,"invalid_subscription_response")
        // Missing fields default to state "unknown", one connection and false flags. "lifecycle"
        // is passed on as raw JSON.
        return CustomerSubscription(sub.optString("state") ?: "unknown", sub.optBool("is_active"), sub.optBool("is_trial"), sub.optString("expires_at"), sub.optInt("max_connections",1), sub.optBool("allow_adult"), sub.getAsJsonObject("plan")?.toPlan(), sub.getAsJsonObject("lifecycle"))
    }
    suspend fun acknowledgeNotice(token: String, key: String) { unwrap(service.noticeAck(bearer(token), JsonObject().apply { addProperty("noticeKey", key) })) }
    suspend fun trialChallenge(token: String) =
        unwrap(service.trialChallenge(bearer(token))).also { response ->
            response.getAsJsonArray("invites")?.forEach { item ->
                val invite = item.asJsonObject
                // Each invite's url is rewritten in place when TrialInviteUrl.branded returns a
                // value; otherwise the server URL stays. The whole response object is returned.
                TrialInviteUrl.branded(invite.get("url")?.asString)?.let { invite.addProperty("url", it) }
            }
        }
    suspend fun referral(token: String) =
        unwrap(service.referral(bearer(token))).let {
            // Missing fields are passed as empty strings, never null.
            CustomerShareLink.normalize(it.optString("code").orEmpty(), it.optString("share_url").orEmpty(), it.optString("share_text").orEmpty())
        }
    suspend fun coupon(token: String, planId: Int, code: String) =
        unwrap(service.coupon(bearer(token), JsonObject().apply { addProperty("plan_id", planId); addProperty("coupon", code) }))
            .get("amount")?.asDouble?.takeIf { it > 0.0 } ?: throw CustomerApiException(502,"coupon_invalid")
    /**
     * The returned request_token is the token later passed to confirmPassword.
     */
    suspend fun requestPassword(identifier: String) = unwrap(service.passwordRequest(JsonObject().apply { addProperty("identifier",identifier.trim()) })).optString("request_token") ?: throw CustomerApiException(502,"recovery_unavailable")
    suspend fun confirmPassword(token: String, code: String, password: String) { unwrap(service.passwordConfirm(JsonObject().apply { addProperty("request_token",token); addProperty("code",code); addProperty("password",password) })) }
    suspend fun createPayment(token: String, planId: Int, cpf: String, coupon: String = "", referralCode: String = ""): CustomerPayment {
        // The CPF is reduced to digits, so "123.456.789-09" becomes "12345678909". Empty coupon
        // and referral strings are still sent.
        val json = unwrap(service.createPayment(bearer(token), JsonObject().apply { addProperty("plan_id",planId); addProperty("cpf",cpf.filter(Char::isDigit)); addProperty("coupon",coupon); addProperty("referral_code",referralCode) }))
        // Here the plan is read from the top level of the reply, and "reused" is only known when
        // the payment is created.
        return json.getAsJsonObject("payment")?.toPayment(json.getAsJsonObject("plan")?.toPlan(), json.optBool("reused")) ?: throw CustomerApiException(502,"invalid_payment_response")
    }
    suspend fun paymentStatus(token: String, paymentId: String): CustomerPayment {
        val json = unwrap(service.paymentStatus(bearer(token), paymentId))
        val obj = json.getAsJsonObject("payment") ?: throw CustomerApiException(502, "invalid_payment_response")
        // In the status reply the plan sits inside the payment object, and reused keeps its
        // default of false.
        return obj.toPayment(obj.getAsJsonObject("plan")?.toPlan())
    }
    /**
     * Any failure, network errors included, is ignored, so logout never throws.
     */
    suspend fun logout(token: String) { runCatching { unwrap(service.logout(bearer(token))) } }
    /**
     * require throws IllegalArgumentException for any other action before a request is made.
     */
    suspend fun cardAction(token: String, action: String, body: JsonObject = JsonObject()) = require(action in listOf("options","checkout","status","cancel")).let { unwrap(service.cardAction(bearer(token), action, body)) }

    /**
     * A successful reply with no body becomes an empty object, so callers see missing fields
     * instead of null.
     */
    private suspend fun unwrap(response: Response<JsonObject>) = if (response.isSuccessful) response.body() ?: JsonObject() else {
        val raw = response.errorBody()?.string().orEmpty()
        // The "error" field is used only when the error body parses as a JSON object; otherwise
        // the string stays empty.
        val err = runCatching { JsonParser.parseString(raw).asJsonObject.get("error")?.asString }.getOrNull().orEmpty()
        // With no usable error string, both fields fall back to the status, so a 503 with an HTML
        // body gives "http_503".
        throw CustomerApiException(response.code(), err.ifBlank { "http_${response.code()}" }, err.ifBlank { "http_${response.code()}" })
    }
    private fun parseAuth(json: JsonObject): CustomerAuthResult {
        val token = json.optString("token") ?: throw CustomerApiException(502,"auth_token_missing")
        // The customer block is optional, but the token is not. Credentials are searched for
        // across the whole auth reply.
        return CustomerAuthResult(token, json.optString("expires_at"), json.getAsJsonObject("customer")?.let { CustomerIdentity(it.optLong("id"), it.optString("name"), it.optString("phone"), it.optString("email"), it.optBool("phone_verified")) }, extractStreamingCredentials(json))
    }
    /**
     * Depth-first search. An object whose own username and password are both non-blank wins before
     * its children; otherwise its entries are visited in order and the first match is returned.
     * For example, {"data":{"line":{"username":"u","password":"p"}}} yields u/p. Primitives yield
     * null.
     */
    fun extractStreamingCredentials(root: JsonElement?): SessionStore.Credentials? {
        if (root == null || root.isJsonNull) return null
        if (root.isJsonObject) {
            val obj = root.asJsonObject
            val user = obj.optString("username"); val pass = obj.optString("password")
            if (!user.isNullOrBlank() && !pass.isNullOrBlank()) return SessionStore.Credentials(user, pass)
            for (entry in obj.entrySet()) extractStreamingCredentials(entry.value)?.let { return it }
        } else if (root.isJsonArray) for (item in root.asJsonArray) extractStreamingCredentials(item)?.let { return it }
        return null
    }
    private fun findString(root: JsonElement?, names: Set<String>): String? {
        if (root == null || root.isJsonNull) return null
        if (root.isJsonObject) {
            val obj = root.asJsonObject
            // setOf keeps insertion order, so at one level earlier names win. Still, a match in a
            // shallower object beats any deeper one.
            names.firstNotNullOfOrNull { obj.optString(it) }?.let { return it }
            for (entry in obj.entrySet()) findString(entry.value, names)?.let { return it }
        } else if (root.isJsonArray) for (item in root.asJsonArray) findString(item, names)?.let { return it }
        return null
    }
    // Local numbers (area code + number) get the "55" country prefix.
    private fun normalizePhone(value: String): String { val digits = value.filter(Char::isDigit); return if (digits.length == 10 || digits.length == 11) "55$digits" else digits }
    private fun bearer(token: String) = "Bearer $token"
    private fun JsonElement.asJsonObjectOrNull() = if (isJsonObject) asJsonObject else null
    private fun JsonObject.toPlan(): CustomerPlan? {
        val id = optInt("id")
        // Plans without a positive id are treated as absent, so callers never see id 0.
        if (id <= 0) return null
        // The name defaults to "Plano", and the platform falls back to device_type, then audience.
        return CustomerPlan(id, optString("name") ?: "Plano", optString("type"), optString("platform") ?: optString("device_type") ?: optString("audience"), optInt("duration_days"), optInt("duration_hours"), optDouble("price"), optInt("max_connections",1), optBool("allow_adult"))
    }
    /**
     * The id prefers payment_id, then id, then the empty string. The status defaults to "pending".
     */
    private fun JsonObject.toPayment(plan: CustomerPlan?, reused: Boolean = false) = CustomerPayment(optString("payment_id") ?: optString("id") ?: "", optString("status") ?: "pending", optDouble("amount"), optString("pix_code"), optString("pix_qrcode"), optString("due_date"), optString("paid_at"), optString("processed_at"), optBool("paid"), optBool("processed"), plan, reused)
    /**
     * Null, blank and non-string values such as objects all come back as null.
     */
    private fun JsonObject.optString(name: String) = runCatching { get(name)?.takeUnless { it.isJsonNull }?.asString?.ifBlank { null } }.getOrNull()
    /**
     * Values that cannot be read as a number give the default, so "abc" or JSON null returns 0.
     */
    private fun JsonObject.optInt(name: String, def: Int = 0) = runCatching { get(name)?.asInt ?: def }.getOrDefault(def)
    private fun JsonObject.optLong(name: String) = runCatching { get(name)?.asLong }.getOrNull()
    private fun JsonObject.optDouble(name: String, def: Double = 0.0) = runCatching { get(name)?.asDouble ?: def }.getOrDefault(def)
    /**
     * Booleans are taken as they are, numbers count as true when non-zero, and strings count only
     * when they are "true" in any case or "1". So "TRUE" and 2 give true, while "yes" gives false.
     */
    private fun JsonObject.optBool(name: String) = runCatching { get(name)?.let { if (it.isJsonPrimitive && it.asJsonPrimitive.isBoolean) it.asBoolean else if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber) it.asInt != 0 else it.asString.equals("true",true) || it.asString == "1" } ?: false }.getOrDefault(false)
}
