/*
 * Checks the code format, that the url is one of two referral hosts with an eight-character id,
 * and that the message contains both, else throws; it then swaps the url in the message for an app
 * link.
 */
package com.zalrevan.app.data

object CustomerShareLink {
    fun normalize(code: String, url: String, message: String): CustomerReferralShare {
        val values = Regex("https://(?:referrals\\.example|partners\\.example)/r/c/([A-Za-z0-9_-]{8})")
            .matchEntire(url)
        if (!Regex("TD[A-F0-9]{12}").matches(code) || values == null || !message.contains(code) || !message.contains(url)) {
            throw CustomerApiException(502, "referral_unavailable")
        }
        // Each character becomes two letters: its high and low nibble offset from 'a'.
        val encoded = values.groupValues[1].flatMap { character ->
            val byte = character.code
            listOf((('a'.code + (byte ushr 4)).toChar()), (('a'.code + (byte and 0x0f)).toChar()))
        }.joinToString("")
        // Example: id character 'A' (0x41) becomes "eb", so the segment has 16 letters.
        val link = "https://app.example/r/_cliente_app/$encoded"
        return CustomerReferralShare(code, link, message.replace(url, link))
    }
}
