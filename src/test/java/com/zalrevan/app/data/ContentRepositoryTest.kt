package com.zalrevan.app.data

import android.app.Application
import com.zalrevan.app.model.Content
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rules the merged ContentRepository rests on, through `ContentRepository()` as every caller
 * creates it: its caches live in the one companion, so what one instance caches another reads
 * until clearCache, and the constructor's default (no local catalogue gateway) answers a browse
 * page it has not cached with an empty, final page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ContentRepositoryTest {
    @After
    fun tearDown() {
        ContentRepository.clearCache()
        ApiClient.clear()
    }

    @Test
    fun aPreviewSeededByOneInstanceIsReadByAnotherUntilClearCache() {
        val movie = Content(id = 11, title = "Filme", streamKind = "movie")
        val showAll = Content(id = -1, title = "Ver todos", streamKind = Content.SHOW_ALL_STREAM_KIND)
        ContentRepository().seedHomeSubcategoryPreviews(mapOf("vod:7" to listOf(showAll, movie)))

        // "filmes" is read as vod, and the show-all card is not a preview item.
        assertEquals(listOf(movie), ContentRepository().peekCategoryPreview("filmes", 7, 10))

        ContentRepository.clearCache()
        assertTrue(ContentRepository().peekCategoryPreview("vod", 7, 10).isEmpty())
    }

    @Test
    fun withoutALocalCatalogueAnUncachedBrowsePageIsEmptyAndFinal() = runBlocking {
        ApiClient.username = "cliente"
        ApiClient.password = "senha"

        val page = ContentRepository().browsePage("vod", "vod", 7, "Ação", emptyList())

        assertTrue(page.items.isEmpty())
        assertFalse(page.hasMore)
    }
}
