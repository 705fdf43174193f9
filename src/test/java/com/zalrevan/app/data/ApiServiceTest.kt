/*
 * Runs ApiService over a Retrofit built on a copy of ApiClient.httpClient plus one more
 * interceptor. That interceptor records each request URL in requests and answers 200 with a fixed
 * JSON body, never reaching the network. Each test then checks the query the call sent and how
 * loosely typed fields are read. These include numbers where strings are kept, quoted ids,
 * booleans in number or list fields, and single values for lists. The last test's size refusal
 * happens along this same client path.
 */
package com.zalrevan.app.data

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * The provider's Xtream-style API as ApiClient calls it: the request each call sends and how
 * answers typed differently from server to server are read. Answers come from an interceptor on
 * ApiClient's own client (size limits included), so nothing leaves the JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiServiceTest {
    /**
     * Holds every URL the interceptor saw, in call order; tests read it with single() or last().
     */
    private val requests = mutableListOf<HttpUrl>()

    private fun service(body: String, declaredLength: Long? = null): ApiService {
        // The interceptor never calls chain.proceed, so the answer is built here and no request
        // leaves the JVM.
        val client = ApiClient.httpClient.newBuilder().addInterceptor { chain ->
            requests += chain.request().url
            val json = body.toResponseBody("application/json".toMediaType())
            // With declaredLength set, the body reports that Content-Length while its source still
            // holds only the short JSON. This lets a size check on the declared length be hit
            // without sending a large body.
            val responseBody = if (declaredLength == null) json else object : okhttp3.ResponseBody() {
                override fun contentType() = json.contentType()
                override fun contentLength() = declaredLength
                override fun source() = json.source()
            }
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(responseBody).build()
        }.build()
        // The base URL's host is never contacted; only the path and query are asserted.
        return Retrofit.Builder().baseUrl("https://iptv.example/").client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }

    @Test
    fun vodInfoWithNumbersAndSingleStringsIsReadAsTheRepositoryExpects() = runBlocking {
        val info = service(
            """{"info":{"name":"Filme","year":2019,"rating":7.5,"backdrop_path":"https://img/b.jpg",
               "duration_secs":"3725","tmdb_id":550,"releasedate":"2019-05-01"},"movie_data":{}}"""
        ).getVodInfo("u s", "p", vodId = 42).info!!

        val url = requests.single()
        assertEquals("/player_api.php", url.encodedPath)
        assertEquals("get_vod_info", url.queryParameter("action"))
        assertEquals("42", url.queryParameter("vod_id"))
        assertEquals("u s", url.queryParameter("username"))
        // The numeric year, rating and tmdb_id come out as strings. The single backdrop string
        // becomes a one-item list, and the quoted duration_secs becomes a Long.
        assertEquals("2019", info.year)
        assertEquals("7.5", info.rating)
        assertEquals(listOf("https://img/b.jpg"), info.backdropPath)
        assertEquals(3725L, info.durationSeconds)
        assertEquals("550", info.tmdbId)
        assertEquals("2019-05-01", info.releaseDate)
    }

    @Test
    fun streamsAndCategoriesWithQuotedIdsParseAndAnAnswerWithoutInfoIsMissing() = runBlocking {
        val streams = service("""[{"stream_id":"7","name":"Canal","category_id":"12","stream_icon":null}]""")
            .getLiveStreams("u", "p", categoryId = 12)
        assertEquals(7, streams.single().id)
        assertEquals(listOf(12), streams.single().primaryCategoryIds)
        // categoryId 12 is sent as category_id, while getVodCategories without one sends no such
        // parameter at all.
        assertEquals("12", requests.last().queryParameter("category_id"))

        val all = service("""[{"category_id":"3","category_name":"Filmes","parent_id":"0"}]""").getVodCategories("u", "p")
        assertEquals(3, all.single().id)
        assertNull(requests.last().queryParameter("category_id"))

        // An answer with no info object leaves info null instead of failing.
        assertNull(service("""{"movie_data":{}}""").getVodInfo("u", "p", vodId = 9).info)
    }

    @Test
    fun booleansInLooseFieldsAndAnEpisodeWithoutItsSeasonKeepTheAnswerReadable() = runBlocking {
        val stream = service("""[{"stream_id":"7","name":"Canal","category_id":false,"is_adult":false}]""")
            .getLiveStreams("u", "p", categoryId = 12).single()
        // category_id false gives no category ids, is_adult false gives the string "false", and
        // parent_id false gives 0.
        assertEquals(emptyList<Int>(), stream.primaryCategoryIds)
        assertEquals("false", stream.isAdult)
        assertEquals(0, service("""[{"category_id":"3","category_name":"Filmes","parent_id":false}]""").getVodCategories("u", "p").single().parentId)

        val episode = service("""{"episodes":{"1":[{"id":"5","episode_num":"2","title":"Piloto"}]}}""")
            .getSeriesInfo("u", "p", seriesId = 9).episodes.getValue("1").single()
        // The episode has no season field yet reads as season 1, the map key it is listed under.
        assertEquals(1, episode.season)
    }

    @Test
    fun aCategoryAnswerDeclaredOverFourMebibytesIsRefused() = runBlocking {
        val failure = runCatching {
            // 4 * 1024 * 1024 + 1 = 4_194_305 bytes, one over 4 MiB. The body is only [] yet the
            // call fails with IOException, so the refusal rests on the declared length.
            service("[]", declaredLength = 4L * 1024L * 1024L + 1L).getVodCategoriesRaw("u", "p")
        }.exceptionOrNull()
        assertTrue(failure is IOException)
    }
}
