/*
 * Defers a suspend block, running it on each invocation and returning its result.
 */
package com.zalrevan.app.cast.dlna

private class CommandBudgetBlock<T>(
    private val block: suspend () -> T
) {
    suspend operator fun invoke(): T = block()
}
