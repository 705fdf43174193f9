/*
 * Offers a two-item chooser of support channels. Picking an item passes that channel's title, link
 * and a camera instruction to TvCompanionDialog. Nothing is shown while the activity is finishing
 * or destroyed.
 */
package com.zalrevan.app.ui.support

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalrevan.app.util.TvCompanionDialog

object SupportChannelDialog {
    const val TELEGRAM_URL = "https://t.me/ExampleSupportBot"
    const val WHATSAPP_URL = "https://wa.me/15550000000"

    fun show(activity: Activity) {
        // Returns without building anything when the activity is going away, so no window is
        // opened on a dead activity.
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle("Suporte TV Dark")
            .setItems(arrayOf("WhatsApp", "Telegram")) { _, which ->
                val channel = if (which == 0) "WhatsApp" else "Telegram"
                // Index 0 is the first entry in setItems, so the item order and both ternaries
                // must stay in step. Any other index falls to the second channel.
                val url = if (which == 0) WHATSAPP_URL else TELEGRAM_URL
                TvCompanionDialog.show(
                    activity,
                    "Suporte pelo $channel",
                    url,
                    "Aponte a câmera do celular para o QR Code e continue na automação do $channel.",
                )
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
