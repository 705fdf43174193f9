/*
 * Opens the way to talk to support. Without a message it shows the support channel chooser
 * (WhatsApp or Telegram, SupportChannelDialog). With a message, the WhatsApp support link carries
 * it as pre-filled text (https://wa.me/<number>?text=<message, URL-encoded>) and is shown as a QR
 * code in TvCompanionDialog, so the conversation continues on the phone with the text already
 * typed.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.net.Uri
import com.zalrevan.app.ui.support.SupportChannelDialog

object SupportContact {
    fun open(activity: Activity, message: String? = null) {
        if (message == null) {
            SupportChannelDialog.show(activity)
            return
        }
        TvCompanionDialog.show(
            activity,
            "Suporte pelo WhatsApp",
            SupportChannelDialog.WHATSAPP_URL + "?text=" + Uri.encode(message),
            "Aponte a câmera do celular para o QR Code. A mensagem já vai pronta para o suporte.",
        )
    }
}
