/*
 * Adapts a function into a lifecycle Observer that passes each changed value to it.
 */
package com.zalrevan.app.ui.home

private class FunctionObserver(
    private val function: (Any?) -> Unit
) : androidx.lifecycle.Observer<Any?>, kotlin.jvm.internal.FunctionAdapter {
    override fun onChanged(value: Any?) { function.invoke(value) }
    override fun getFunctionDelegate(): kotlin.Function<*> = function
    override fun equals(other: Any?): Boolean {
        if (other !is androidx.lifecycle.Observer<*>) return false
        if (other !is kotlin.jvm.internal.FunctionAdapter) return false
        // Equality compares only the wrapped functions, so two adapters around one function are
        // equal and hash alike.
        return getFunctionDelegate() == other.getFunctionDelegate()
    }
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
