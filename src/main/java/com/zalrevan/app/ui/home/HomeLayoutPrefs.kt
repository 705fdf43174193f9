/*
 * Home layout settings shared by the home screen's caches. The quick-access tab is the home tab a
 * profile opens on; cached home data is stored per tab key, and a profile without a saved tab uses
 * the default "home" tab (the first of the fixed tabs: Home, Ao Vivo, Filmes, Séries, Animes,
 * Doramas).
 */
package com.zalrevan.app.ui.home

object HomeLayoutPrefs {
    const val DEFAULT_QUICK_ACCESS_TAB_KEY = "home"
}
