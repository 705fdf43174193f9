/*
 * Builds a new CatalogCacheStore bound to the application instance on every call, never reusing
 * one.
 */
package com.zalrevan.app.data

import com.zalrevan.app.ZalrevanApplication

private object CatalogStoreFactory : () -> CatalogCacheStore {
    override fun invoke(): CatalogCacheStore =
        CatalogCacheStore(ZalrevanApplication.instance)
}
