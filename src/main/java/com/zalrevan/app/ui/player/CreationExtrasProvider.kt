/*
 * Supplies CreationExtras for building a ViewModel. It prefers the optional producer and falls
 * back to the activity's default extras.
 */
package com.zalrevan.app.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        return if (producer == null) {
            activity.defaultViewModelCreationExtras
        } else {
            // A producer that returns null also falls back to the defaults, so this function never
            // returns null.
            producer() ?: activity.defaultViewModelCreationExtras
        }
    }
}
