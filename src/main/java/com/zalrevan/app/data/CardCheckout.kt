/*
 * Builds a card checkout from a server JSON object and throws IllegalArgumentException unless
 * every field passes strict checks.
 */
package com.zalrevan.app.data

import com.google.gson.JsonObject
import java.net.URI

data class CardCheckout(
    val url: String,
    val reference: String,
    val amount: Double,
    val months: Int,
) {
    companion object {
        fun parse(json: JsonObject): CardCheckout {
            val url = json.get("checkout_url").asString
            val uri = URI(url)
            val reference = json.get("reference").asString
            // Only plain https links on the payment host are accepted
            require(
                uri.scheme == "https" &&
                    uri.host == "pay.cakto.com.br" &&
                    uri.port == -1 &&
                    uri.userInfo == null
            )
            // The path must be a single slug segment, such as "/abc_12", with no fragment after
            // it.
            require(Regex("/[A-Za-z0-9_-]+").matches(uri.path) && uri.fragment == null)
            require(Regex("[a-f0-9]{64}").matches(reference))
            // The query must be exactly callback=<reference>, which ties the link to the
            // 64-character hex reference checked above.
            require(uri.rawQuery == "callback=$reference")
            val amount = json.get("amount").asDouble
            val months = json.get("interval_months").asInt
            // The amount must be a positive finite number, such as 29.9, and the plan must recur
            // every 1, 6 or 12 months.
            require(
                amount.isFinite() &&
                    amount > 0.0 &&
                    months in listOf(1, 6, 12) &&
                    json.get("recurring").asBoolean
            )
            return CardCheckout(url, reference, amount, months)
        }
    }
}
