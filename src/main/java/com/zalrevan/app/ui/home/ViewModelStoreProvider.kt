/*
 * Yields the lazily resolved owner's ViewModelStore, and the first call forces that lazy value.
 */
package com.zalrevan.app.ui.home

private class ViewModelStoreProvider(
    private val ownerDelegate: kotlin.Lazy<androidx.lifecycle.ViewModelStoreOwner>
) : () -> androidx.lifecycle.ViewModelStore {
    override fun invoke(): androidx.lifecycle.ViewModelStore = ownerDelegate.value.viewModelStore
}
