/*
 * Holds the suspended state of searchCatalogHits: label marks where execution continues, the L
 * slots keep object values and J$0 keeps a long value.
 */
package com.zalrevan.app.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class SearchCatalogHitsContinuation(
    private val repository: ContentRepository,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var label = 0
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var `L$2`: Any? = null
    var `L$3`: Any? = null
    var `J$0` = 0L
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Setting the high bit marks a resume, and null arguments mean searchCatalogHits reads its
        // state back from this object.
        this.label = this.label or Int.MIN_VALUE
        return repository.searchCatalogHits(null, null, this)
    }
}
