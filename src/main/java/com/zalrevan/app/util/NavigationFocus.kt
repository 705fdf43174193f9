/*
 * Prepares a Material navigation bar or rail for D-pad use. Five fixed menu items are made
 * focusable and chained to their neighbours in list order, up and down on a rail or left and right
 * on a bar. Focusing an item checks it, so the selection follows focus.
 */
package com.zalrevan.app.util

import android.view.View
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigationrail.NavigationRailView
import com.zalrevan.app.R

/**
 * Links the navigation items into a linear focus chain. The first and last
 * entries point to themselves at the edges instead of wrapping around.
 */
object NavigationFocus {
    fun install(nav: NavigationBarView) {
        // A false value lets key focus reach the items even on touchscreen devices.
        nav.touchscreenBlocksFocus = false
        val items = listOf(R.id.nav_home, R.id.nav_search, R.id.nav_menu, R.id.nav_my_list, R.id.nav_profile)
        val vertical = nav is NavigationRailView
        items.forEachIndexed { index, id ->
            nav.findViewById<View>(id)?.let { item ->
                item.isFocusable = true
                val previous = items[(index - 1).coerceAtLeast(0)]
                val next = items[(index + 1).coerceAtMost(items.lastIndex)]
                if (vertical) {
                    item.nextFocusUpId = previous
                    item.nextFocusDownId = next
                    // On a rail, pressing left keeps focus on the same item.
                    item.nextFocusLeftId = id
                } else {
                    item.nextFocusLeftId = previous
                    item.nextFocusRightId = next
                }
                item.setOnFocusChangeListener { _, focused ->
                    if (focused) nav.menu.findItem(id).isChecked = true
                }
            }
        }
    }
}
