/*
 * Builds a new LocalCatalogStore bound to the application instance on every call, never reusing
 * one.
 */
package com.zalrevan.app.data

import com.zalrevan.app.ZalrevanApplication

private object LocalCatalogStoreFactory : () -> LocalCatalogStore {
    override fun invoke(): LocalCatalogStore =
        LocalCatalogStore(ZalrevanApplication.instance)
}
