/*
 * Forwards all eight filter arguments to filteredCatalog in the same order; nullables pass
 * through, and limit is not clamped.
 */
package com.zalrevan.app.data

internal suspend fun ScreenApiService.filteredCatalogCall(
    type: String,
    categoryId: Int?,
    section: String,
    provider: String?,
    sort: String,
    kind: String?,
    cursor: String?,
    limit: Int
): ScreenPageResponse = filteredCatalog(type, categoryId, section, provider, sort, kind, cursor, limit)
