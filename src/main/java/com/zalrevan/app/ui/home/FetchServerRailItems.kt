/*
 * Returns the items of one server section page for key, requesting 10.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Content

internal suspend fun HomeViewModel.fetchServerRailItems(key: String): List<Content> {
    return repository.browseServerSectionPage(key, null, 10).items
}
