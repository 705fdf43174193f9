/*
 * Fetches the series category list by passing the stored username and password to the repository's
 * API client.
 */
package com.zalrevan.app.data

private class SeriesCategoriesFetch(
    private val repository: ContentRepository,
    private val username: String,
    private val password: String
) {
    suspend operator fun invoke(): List<com.zalrevan.app.model.XtreamCategory> {
        return repository.api.getSeriesCategories(username = username, password = password)
    }
}
