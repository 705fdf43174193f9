/*
 * Wraps a base category comparator and falls back to name order only when the base reports a tie.
 */
package com.zalrevan.app.ui.home

import com.zalrevan.app.model.Category

internal class HomeSubcategoriesNameComparator(
    private val base: Comparator<Category>
) : Comparator<Category> {
    override fun compare(o1: Category, o2: Category): Int {
        val c = base.compare(o1, o2)
        return if (c != 0) c else compareValues(o1.name, o2.name)
    }
}
