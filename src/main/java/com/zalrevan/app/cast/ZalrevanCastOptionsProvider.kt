/*
 * Gives the Google Cast framework its options: a fixed receiver application ID and no extra
 * session providers.
 */
package com.zalrevan.app.cast

import android.content.Context

import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * The Cast framework creates option providers by class name, so this class may have no direct
 * references in code.
 */
@Suppress("unused")
class ZalrevanCastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions =
        CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .build()

    /**
     * Null means only the framework's default Cast session provider is registered.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
