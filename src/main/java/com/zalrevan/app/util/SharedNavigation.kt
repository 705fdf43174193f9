/*
 * Wires the navigation bar of a screen that stands outside the home shell (search, profile). The
 * bar, when the screen's layout has one, shows this screen's item as selected and is made
 * D-pad friendly by NavigationFocus. Choosing any other item closes this screen, which returns to
 * the home shell below it in the back stack. A layout without a navigation bar is left as it is.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.android.material.navigation.NavigationBarView

object SharedNavigation {
    fun attach(activity: Activity, selectedItemId: Int) {
        val content = activity.findViewById<View>(android.R.id.content) ?: return
        val nav = findNavigation(content) ?: return
        nav.selectedItemId = selectedItemId
        NavigationFocus.install(nav)
        nav.setOnItemSelectedListener { item ->
            if (item.itemId != selectedItemId) activity.finish()
            item.itemId == selectedItemId
        }
    }

    private fun findNavigation(view: View): NavigationBarView? {
        if (view is NavigationBarView) return view
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) findNavigation(view.getChildAt(index))?.let { return it }
        return null
    }
}
