/*
 * Supplies the activity's default ViewModelProvider.Factory, reading it again on every invoke, for
 * use in a ViewModel lookup.
 */
package com.zalrevan.app.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
