/*
 * Builds user-facing texts about verification codes and detects when an error requires linking a
 * messaging channel.
 */
package com.zalrevan.app.ui.login

import com.zalrevan.app.data.CustomerRegistrationResult

object VerificationMessage {
    fun sent(result: CustomerRegistrationResult): String {
        // A pending delivery takes priority over the channel name.
        if (result.deliveryPending) {
            return "O envio do código ainda está sendo confirmado. Confira a conversa que você usa com a Lumen Play antes de solicitar outro."
        }
        val canal = when (result.verificationChannel) {
            "whatsapp" -> "pelo WhatsApp"
            "telegram" -> "pelo Telegram"
            else -> "pelo canal de verificação vinculado à sua conta"
        }
        return "Código enviado $canal. Digite os 6 números para confirmar sua conta."
    }

    /**
     * Returns true for this exact code, or for any text that contains the bot handle in any letter
     * case.
     */
    fun needsChannel(code: String): Boolean = code == "telegram_phone_link_required" || code.contains("@TVDARKBOT", ignoreCase = true)
}
