/*
 * A string predicate that returns false for every input, so it matches nothing.
 */
package com.zalrevan.app.data

private val NoSelectionFilter: (String) -> Boolean = { false }
