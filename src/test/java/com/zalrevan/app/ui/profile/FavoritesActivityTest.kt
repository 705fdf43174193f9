/*
 * "Minha lista" opened from the shell's navigation rail, with the stand-ins' first provider line
 * signed in: a saved title's card opens its details screen with that title.
 */
package com.zalrevan.app.ui.profile

import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.signInProviderLine
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.views
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {
    @Test
    fun aSavedTitleOpensItsDetails() {
        signInProviderLine()
        val app = RuntimeEnvironment.getApplication()
        // Puts the title in the saved list before the shell is built; the same toggle at the end
        // undoes it, so the store is left as the test found it.
        MyListStore(app).toggle(Content(id = 2003, title = "Flores de Inverno", streamKind = "series"))
        val shell = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the rail item fires the shell's navigation, which records a started intent;
        // the next line builds FavoritesActivity from that intent, so the list opens with the
        // shell's own extras.
        shell.findViewById<com.google.android.material.navigationrail.NavigationRailView>(R.id.bottomNav).selectedItemId = R.id.nav_my_list
        val list = Robolectric.buildActivity(FavoritesActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val grid = views(list.window.decorView).filterIsInstance<RecyclerView>().first()
        // The first card is the saved title; tapping it records the DetailActivity intent checked
        // below.
        grid.getChildAt(0).performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, details.component?.className)
        assertEquals(2003, details.getIntExtra("content_id", 0))
        // The content's streamKind "series" reaches the details screen as the type "SERIES".
        assertEquals("SERIES", details.getStringExtra("content_type"))
        assertEquals("Flores de Inverno", details.getStringExtra("content_title"))
        MyListStore(app).toggle(Content(id = 2003, title = "Flores de Inverno", streamKind = "series"))
    }
}
