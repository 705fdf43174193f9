/*
 * Holds the suspended state of searchCandidateIdsInCategory: label marks where execution continues
 * and the slot fields keep its values across suspensions.
 */
package com.zalrevan.app.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

private class SearchCandidateIdsInCategoryContinuation(
    private val repository: ContentRepository,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var label = 0
    var `L$0`: Any? = null
    var `L$1`: Any? = null
    var `L$2`: Any? = null
    var `L$3`: Any? = null
    var `L$4`: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // The high bit on label marks a resume, and the call is re-entered with null arguments, so
        // everything it needs comes from this object.
        this.label = this.label or Int.MIN_VALUE
        return repository.searchCandidateIdsInCategory(null, null, null, this)
    }
}
