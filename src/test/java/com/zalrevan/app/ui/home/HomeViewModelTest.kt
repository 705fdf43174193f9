/*
 * The rules the merged HomeViewModel rests on, through the one (Application) constructor the
 * fragment uses: the virtual rail catalog keeps the streaming specs of one piece
 * while the curated specs of the other replace the keys they share; and the revalidation stamp in
 * the companion is shared by every instance (not due within 60 s of a success); and another
 * user's revalidation leaves none of the previous user's cached home usable.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import android.os.SystemClock
import com.zalrevan.app.data.HomeCacheStore
import com.zalrevan.app.model.Content
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeViewModelTest {
    private fun newModel() = HomeViewModel(RuntimeEnvironment.getApplication())

    @After
    fun resetSharedStamps() {
        HomeViewModel.lastServerRevalidationAtMs = 0L
        HomeViewModel.lastServerRevalidationAttemptAtMs = 0L
    }

    @Test
    fun virtualRailCatalogJoinsBothPiecesSpecs() {
        val model = newModel()
        assertEquals("Netflix", model.virtualCategoryTitle("streaming-netflix"))
        assertEquals("Lançamentos Dublados", model.virtualCategoryTitle("launches-subtitled"))
        assertNull(model.virtualCategoryTitle("today_games"))
    }

    @Test
    fun revalidationStampIsSharedByEveryInstance() {
        val first = newModel()
        val second = newModel()
        assertTrue(second.serverRevalidationDue())
        HomeViewModel.lastServerRevalidationAtMs = SystemClock.elapsedRealtime()
        assertFalse(first.serverRevalidationDue())
        assertFalse(second.serverRevalidationDue())
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        assertTrue(second.serverRevalidationDue())
    }

    @Test
    fun anotherUsersRevalidationLeavesNoneOfTheCachedHome() {
        val model = newModel()
        model.homeCacheStore.write("ana", listOf(Content(id = 1001, title = "Rota de Fuga")), emptyList(), emptyList(), emptyList(), emptyList())
        assertTrue(model.homeCacheStore.hasUsableSnapshot("ana"))
        model.markCoreCatalogRevalidated("bruno")
        assertFalse(model.homeCacheStore.hasUsableSnapshot("bruno"))
        HomeCacheStore.clearMemory()
        assertTrue(model.homeCacheStore.readContents(HomeCacheStore.KEY_MOVIES).isEmpty())
    }
}
