/*
 * Loads one root category's row for ContentRepository.supplementTopLevelCatalog: the category's
 * listing from the provider (get_vod_streams, get_series or get_live_streams with its category_id),
 * turned into Content tagged with that category, without the items already shown, and at most
 * maxItems of them (the caller asks for 12 to 32). A fetched row is kept as JSON in
 * cacheDir/category-rows/<type>-<id>.json and served from there for 15 minutes, so scrolling back
 * to the home does not fetch it again. The caller keeps only catalogue-visible items.
 */
package com.zalrevan.app.data

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CategoryRowPrefetchLoader {
    private const val MAX_AGE_MS = 15 * 60 * 1000L
    private val gson = Gson()

    /**
     * baseUrl and credentials are what ContentRepository.credentials() gives: the provider
     * username and password. An unknown type loads nothing.
     */
    suspend fun load(
        service: ApiService,
        cacheDir: File,
        baseUrl: String,
        credentials: String,
        type: String,
        category: Category,
        alreadyShown: List<Content>,
        maxItems: Int,
    ): List<Content> {
        val file = File(File(cacheDir, "category-rows"), "$type-${category.id}.json")
        val row = readFresh(file) ?: when (type) {
            "vod" -> service.getVodStreams(baseUrl, credentials, category.id).mapNotNull { it.toRowContent(category, null) }
            "series" -> service.getSeries(baseUrl, credentials, category.id).mapNotNull { it.toRowContent(category) }
            "live" -> service.getLiveStreams(baseUrl, credentials, category.id).mapNotNull { it.toRowContent(category, "live") }
            else -> return emptyList()
        }.also { write(file, it) }
        val shown = alreadyShown.mapTo(HashSet()) { it.id }
        return row.asSequence().filter { it.id !in shown }.take(maxItems).toList()
    }

    private suspend fun readFresh(file: File): List<Content>? = withContext(Dispatchers.IO) {
        if (!file.isFile || System.currentTimeMillis() - file.lastModified() !in 0..MAX_AGE_MS) return@withContext null
        runCatching { gson.fromJson<List<Content>>(file.readText(), object : TypeToken<List<Content>>() {}.type) }.getOrNull()
    }

    private suspend fun write(file: File, row: List<Content>) = withContext(Dispatchers.IO) {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(gson.toJson(row))
        }
    }

    private fun XtreamStream.toRowContent(category: Category, streamKind: String?): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (id <= 0) return null
        return Content(
            id = id,
            title = title,
            posterUrl = icon,
            year = year?.take(4)?.toIntOrNull(),
            rating = rating,
            categoryName = category.name,
            categoryId = category.id,
            categoryIds = listOf(category.id),
            containerExtension = extension,
            tmdbId = tmdbId?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() },
            isAdult = category.isAdult,
            streamKind = streamKind,
        )
    }

    private fun XtreamSeries.toRowContent(category: Category): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (id <= 0) return null
        return Content(
            id = id,
            title = title,
            description = plot,
            posterUrl = cover,
            bannerUrl = backdropPath?.firstOrNull(),
            year = year?.take(4)?.toIntOrNull(),
            rating = rating,
            categoryName = category.name,
            categoryId = category.id,
            categoryIds = listOf(category.id),
            tmdbId = tmdbId?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() },
            isAdult = category.isAdult,
            streamKind = "series",
        )
    }
}
