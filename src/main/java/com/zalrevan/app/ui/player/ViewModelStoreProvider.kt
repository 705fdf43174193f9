/*
 * Supplies the activity's ViewModelStore on each call, so ViewModels are kept in the activity's
 * scope.
 */
package com.zalrevan.app.ui.player

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke() = activity.viewModelStore
}
