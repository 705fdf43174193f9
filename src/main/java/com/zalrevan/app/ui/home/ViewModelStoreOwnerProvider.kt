/*
 * Forwards each call to the wrapped producer, so the owner is fetched anew each time and never
 * cached.
 */
package com.zalrevan.app.ui.home

private class ViewModelStoreOwnerProvider(
    private val ownerProducer: () -> androidx.lifecycle.ViewModelStoreOwner
) : () -> androidx.lifecycle.ViewModelStoreOwner {
    override fun invoke(): androidx.lifecycle.ViewModelStoreOwner = ownerProducer()
}
