/*
 * The local catalogue: loading the provider's movies from the stand-in writes them to the on-device
 * catalogue (LocalCatalogStore) and its search index, every API call being recorded by
 * ApiNetworkMetrics; when the network then fails (the stand-ins drop every connection), a movie
 * search finds the title in the local catalogue. A refresh that changes only a channel's programme
 * guide rewrites the stored channel and its search text. Own sandbox (instrumentedPackages): a fresh
 * process, so the catalogue comes from the stand-in and not from memory or another test's store.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import com.zalrevan.app.signInProviderLine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zalrevan.app.sandbox.catalogue"])
class LocalCatalogStoreTest {
    @After
    fun networkBack() = stubs.Standins.offline(false)

    @Test
    fun theCatalogueIsKeptOnTheDeviceAndSearchedThereWhenTheNetworkFails() {
        signInProviderLine()
        val movies = runBlocking { ContentRepository().getAllMovies() }
        assertTrue(movies.any { it.title == "Rota de Fuga" })
        assertTrue(ShadowLog.getLogsForTag("ZALREVAN-API").any { it.msg.startsWith("complete") && "status=200" in it.msg })

        ContentRepository.releaseLargeCatalogs()
        stubs.Standins.offline(true)
        val found = runBlocking { ContentRepository().searchMovies("rota fuga") }
        assertEquals("Rota de Fuga", found.first().title)
    }

    @Test
    fun aRefreshThatOnlyChangesTheProgrammeGuideRewritesTheStoredChannels() {
        val store = LocalCatalogStore.getInstance(RuntimeEnvironment.getApplication())
        val channel = Content(id = 7, title = "Canal Sete", streamKind = "live", epgNowTitle = "Jornal da Manha")
        runBlocking {
            store.replace("guide", LocalCatalogStore.LIVE, listOf(channel), updated = 1)
            val refresh = store.replace("guide", LocalCatalogStore.LIVE, listOf(channel.copy(epgNowTitle = "Futebol Ao Vivo")), updated = 2)
            assertTrue(refresh.changed)
            assertEquals("Futebol Ao Vivo", store.prefix("guide", LocalCatalogStore.LIVE, 1) { true }.single().epgNowTitle)
            assertEquals("Canal Sete", store.search("guide", LocalCatalogStore.LIVE, "futebol").single().item.title)
        }
    }
}
