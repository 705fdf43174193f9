/*
 * What ContentRepository needs from an on-device catalogue to browse a category page without the
 * network: the same arguments as ContentRepository.browsePage (top-level type, category type, id
 * and name, keywords, the cursor of the previous page and a page size, 60 by default there).
 * ContentRepository accepts null and then answers an empty page.
 */
package com.zalrevan.app.data

interface LocalCatalogGateway {
    /**
     * One page in catalogue order; a null cursor starts from the first item.
     */
    suspend fun browsePage(
        type: String,
        categoryType: String,
        categoryId: Int?,
        categoryName: String,
        keywords: List<String>,
        cursor: BrowseCursor?,
        limit: Int,
    ): BrowsePage
}
