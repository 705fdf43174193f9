/*
 * Wraps the repository's category-name match against a fixed name set as a one-argument string
 * predicate.
 */
package com.zalrevan.app.data

internal class LocalCategoryRowsFilter(
    private val repository: ContentRepository,
    private val names: Set<String>
) : (String) -> Boolean {
    override fun invoke(value: String): Boolean = repository.categoryNameMatches(value, names)
}
