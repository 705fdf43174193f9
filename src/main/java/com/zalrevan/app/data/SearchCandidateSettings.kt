/*
 * Limits of the provider-side search that scans category listings for candidates: at most
 * MAX_PER_CATEGORY items are parsed from each category's answer, so one huge category cannot hold
 * a search up. 120 is the page size the local catalogue reads rows in.
 */
package com.zalrevan.app.data

object SearchCandidateSettings {
    const val MAX_PER_CATEGORY = 120
}
