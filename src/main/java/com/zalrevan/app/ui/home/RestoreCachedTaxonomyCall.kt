/*
 * Runs the view model's cached taxonomy restore, passing null as argument.
 */
package com.zalrevan.app.ui.home

private class RestoreCachedTaxonomyCall(private val model: HomeViewModel) {
    suspend operator fun invoke() = model.restoreCachedTaxonomy("")
}
