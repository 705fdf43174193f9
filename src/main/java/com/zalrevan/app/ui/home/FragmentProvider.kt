/*
 * Returns the same fragment it was built with on every call.
 */
package com.zalrevan.app.ui.home

private class FragmentProvider(
    private val fragment: androidx.fragment.app.Fragment
) : () -> androidx.fragment.app.Fragment {
    override fun invoke(): androidx.fragment.app.Fragment = fragment
}
