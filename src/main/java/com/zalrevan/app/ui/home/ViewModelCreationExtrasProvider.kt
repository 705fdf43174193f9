/*
 * Picks the creation extras used when building a ViewModel.
 */
package com.zalrevan.app.ui.home

private class ViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> androidx.lifecycle.viewmodel.CreationExtras)?,
    private val ownerDelegate: kotlin.Lazy<androidx.lifecycle.ViewModelStoreOwner>
) : () -> androidx.lifecycle.viewmodel.CreationExtras {
    override fun invoke(): androidx.lifecycle.viewmodel.CreationExtras {
        // An explicit producer wins; otherwise the owner's default extras are used if it has a
        // default factory, else Empty. The lazy owner is resolved only when no producer is given.
        return extrasProducer?.invoke() ?: (ownerDelegate.value as? androidx.lifecycle.HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: androidx.lifecycle.viewmodel.CreationExtras.Empty
    }
}
