package com.zalrevan.app.data

import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Standins

/**
 * When the Screen API answers nothing usable the app falls back to the provider: the gateway must
 * then give null. It is on (BuildConfig's base URL), reaches the Screen API stand-in, and a refused
 * sign-in or a home with no sections comes back as null while a good answer is read in full,
 * the server clock included. Every section the hubs' routes name holds items of the route's type;
 * an unknown section is null.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenApiGatewayTest {
    @Test
    fun aRefusedSignInGivesNullSoTheProviderIsAskedInstead() = runBlocking {
        Standins.start()
        assertTrue(ScreenApiGateway.enabled)
        assertNull(ScreenApiGateway.authenticate("ana501", "errada"))
        val accepted = ScreenApiGateway.authenticate("ana501", "linha501")!!
        assertTrue(accepted.active)
        assertFalse(accepted.token.isNullOrBlank())
        // The server clock comes from the HTTP Date header ("Wed, 16 Dec 2026 10:20:00 GMT").
        val serverNow = ScreenApiGateway.authenticateForPlayback("ana501", "linha501")!!.serverNowMs!!
        assertTrue(Math.abs(serverNow - System.currentTimeMillis()) < 10_000L)
    }

    @Test
    fun everySectionTheHubsNameHoldsItemsOfItsType() = runBlocking {
        com.zalrevan.app.signInProviderLine()
        HubSectionRoutes.routes.values.filter { it.destination is HubSectionRoutes.Destination.Section && !it.filterOnServer }.forEach { route ->
            val key = (route.destination as HubSectionRoutes.Destination.Section).key
            assertTrue(key, ScreenApiGateway.section(key)!!.items.any(route::accepts))
        }
        assertNull(ScreenApiGateway.section("nope"))
    }

    @Test
    fun aHomeWithoutSectionsIsNullAndProviderRowsKeepTheirKeys() {
        assertNull(ScreenApiGateway.parseHomeV8(JsonParser.parseString("""{"version":8,"sections":[]}""").asJsonObject))
        val home = ScreenApiGateway.parseHomeV8(JsonParser.parseString(
            """{"sections":[{"key":"streamings","title":"Streamings","providers":["netflix",{"provider_key":"max","title":"Max"}]},
               {"key":"top","title":"Top 10","kind":"content","view_all_path":"/v1/sections/top","items":[]}]}"""
        ).asJsonObject)!!
        val providers = home.sections.first { it.key == "streamings" }.providers
        assertEquals(listOf("netflix", "max"), providers.map { it.providerKey })
        assertEquals(listOf("streaming-netflix", "streaming-hbo-max"), providers.map { it.key })
        assertEquals("/v1/sections/top", home.sections.first { it.key == "top" }.endpoint)
    }
}
