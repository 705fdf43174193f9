/*
 * Accepts a category only if its id is positive, it is active and exposable, its normalized type
 * matches the given type and its display name is among the selector's exact names or starts with
 * one of its prefixes, and contains none of its excluded tokens.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryMenuPolicy

internal class VirtualTargetFilter(
    private val model: HomeViewModel,
    private val type: String,
    private val selector: HomeViewModel.VirtualSelector
) {
    operator fun invoke(category: Category): Boolean =
        category.id > 0 &&
            category.isActive &&
            CategoryMenuPolicy.shouldExposeCategory(category) &&
            model.normalizeHomeCategoryType(category.type) == type &&
            CategoryMenuPolicy.normalizeDisplayName(category.name).let { name ->
                (name in selector.exactNames || selector.prefixes.any { name.startsWith(it) }) &&
                    selector.excludedTokens.none { name.contains(it) }
            }
}
