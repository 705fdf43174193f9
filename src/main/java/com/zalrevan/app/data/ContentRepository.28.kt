/*
 * Turns raw Xtream categories, streams and series into the app's Category and Content models, and
 * decides which items belong to a requested category. Each conversion rejects blank names and
 * gathers an item's category ids from several sources. It then caps its text and list fields
 * through boundedForRuntime. Category ids seen for a provider item are kept in companion-level
 * maps shared by every instance, so later conversions of the same type and id inherit memberships
 * recorded earlier. Name matching compares normalized, accent-free forms, first exactly and then
 * by a compatibility score.
 */
package com.zalrevan.app.data

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.XtreamCategory
import com.zalrevan.app.model.XtreamSeries
import com.zalrevan.app.model.XtreamStream
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.ContentVisibilityPolicy
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Repositório central do catálogo IPTV.
 */
class ContentRepository {

    /**
     * Keeps items whose category ids include requestedId and whose title is not blank, and passes
     * that list to CatalogDisplayDeduplicator.collapse.
     */
    private fun cachedCategorySlice(items: List<Content>, requestedId: Int): List<Content> =
        CatalogDisplayDeduplicator.collapse(
            items.asSequence()
                .filter { requestedId in contentCategoryIds(it) }
                .filter { it.title.isNotBlank() }
                .toList()
        )

    /**
     * An item matches when any of its category ids is accepted, or, failing that, when its
     * category name matches one of the normalized target names.
     */
    internal fun contentBelongsToTarget(content: Content, acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean =
        contentCategoryIds(content).any { it in acceptedIds } || categoryNameMatches(content.categoryName, normalizedNames)

    /**
     * Does the same check on a raw stream before conversion, using the ids from
     * effectiveCategoryIds and the category name resolved for the given type.
     */
    private fun XtreamStream.belongsToTarget(type: String, acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean =
        effectiveCategoryIds(primaryCategoryIds, categoryIds, category).any { it in acceptedIds } ||
            categoryNameMatches(resolvedCategoryName(type), normalizedNames)

    private fun XtreamSeries.belongsToTarget(acceptedIds: Set<Int>, normalizedNames: Set<String>): Boolean =
        effectiveCategoryIds(primaryCategoryIds, categoryIds, category).any { it in acceptedIds } ||
            categoryNameMatches(resolvedCategoryName(), normalizedNames)

    /**
     * Targets must already be normalized, because only the incoming name is normalized here. An
     * empty target set or a name that normalizes to blank never matches.
     */
    internal fun categoryNameMatches(rawName: String?, normalizedTargets: Set<String>): Boolean {
        if (normalizedTargets.isEmpty()) return false
        val normalized = normalizeCategoryName(rawName.orEmpty())
        if (normalized.isBlank()) return false
        // An exact normalized match returns at once, so the scoring pass runs only for names that
        // differ.
        if (normalized in normalizedTargets) return true
        // Aceita nomes parecidos quando a compatibilidade atinge o limiar mínimo.
        return normalizedTargets.any { categoryNameCompatibility(it, normalized) >= 50 }
    }

    /**
     * Trims and lowercases the input, then maps aliases to "vod", "series" or "live". For example,
     * " Filmes " gives "vod". Null and unknown types give null.
     */
    internal fun normalizeCategoryType(type: String?): String? = when (type?.trim()?.lowercase(Locale.ROOT)) {
        "movie", "movies", "vod", "filme", "filmes" -> "vod"
        "series", "serie", "séries", "série" -> "series"
        "live", "streams", "stream" -> "live"
        else -> null
    }

    /**
     * Decomposes accented letters and strips the marks, so "  Séries: Ação " becomes "series:
     * acao" and then "series acao". Each run of characters outside a-z and 0-9 becomes one space.
     */
    internal fun normalizeCategoryName(name: String): String {
        val withoutAccents = Normalizer.normalize(name.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
        return withoutAccents.replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    /**
     * Skips a category whose trimmed name is blank or whose id is not positive. The name is capped
     * at 180 characters, and negative parentId and streamsCount values are raised to 0; a null
     * streamsCount stays null.
     */
    private fun List<XtreamCategory>.toCategories(
        type: String
    ): List<Category> = mapNotNull { cat ->
        val name = cat.name?.trim()?.take(180)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        if (cat.id <= 0) return@mapNotNull null
        Category(
            id = cat.id,
            name = name,
            type = type,
            parentId = cat.parentId.coerceAtLeast(0),
            isAdult = isAdult(cat.isAdult, name),
            streamsCount = cat.streamsCount?.coerceAtLeast(0)
        )
    }

    /**
     * A stream whose streamType is a live type becomes "live" content with a "ts" fallback
     * extension; any other stream becomes "movie" with "mp4". Memberships are always resolved
     * under "vod".
     */
    internal fun XtreamStream.toMovie(fallbackCategoryId: Int? = null): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val requestedIsTvStream = streamType?.trim()?.lowercase(Locale.ROOT) in LIVE_STREAM_TYPES
        val containerExtension = safeContainerExtension(extension, fallback = if (requestedIsTvStream) "ts" else "mp4")
        // The stream's own categoryName wins. When it is absent, the name from the raw category is
        // used, and the name of the first resolved membership is tried last.
        val resolvedCategoryName = categoryName?.trim()?.takeIf { it.isNotBlank() } ?: rawCategoryName(category)
        val memberships = resolveCategoryMemberships(
            type = "vod",
            providerId = id,
            explicitIds = effectiveCategoryIds(primaryCategoryIds, categoryIds, category),
            rawCategoryName = resolvedCategoryName,
            fallbackCategoryId = fallbackCategoryId
        )
        val finalCategoryName = resolvedCategoryName ?: memberships.firstNotNullOfOrNull { categoryName("vod", it) }
        return Content(
            id = id,
            title = title,
            posterUrl = icon?.trim()?.takeIf { it.isNotBlank() },
            rating = rating?.trim()?.takeIf { it.isNotBlank() },
            year = year?.trim()?.take(4)?.toIntOrNull(),
            directSource = ContentVisibilityPolicy.usableDirectSource(directSource),
            containerExtension = containerExtension,
            categoryName = finalCategoryName,
            categoryId = memberships.firstOrNull(),
            categoryIds = memberships.takeIf { it.isNotEmpty() },
            type = if (requestedIsTvStream) "live" else "movie",
            tmdbId = parseTmdbId(tmdbId),
            dateAdded = added?.trim()?.takeIf { it.isNotBlank() },
            isAdult = isAdult(isAdult, finalCategoryName)
        ).boundedForRuntime()
    }

    /**
     * Live conversion mirrors toMovie but always uses type "live", resolves memberships under
     * "live" and falls back to the "ts" extension.
     */
    internal fun XtreamStream.toLive(fallbackCategoryId: Int? = null): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val resolvedCategoryName = categoryName?.trim()?.takeIf { it.isNotBlank() } ?: rawCategoryName(category)
        val memberships = resolveCategoryMemberships(
            type = "live",
            providerId = id,
            explicitIds = effectiveCategoryIds(primaryCategoryIds, categoryIds, category),
            rawCategoryName = resolvedCategoryName,
            fallbackCategoryId = fallbackCategoryId
        )
        val finalCategoryName = resolvedCategoryName ?: memberships.firstNotNullOfOrNull { categoryName("live", it) }
        return Content(
            id = id,
            title = title,
            posterUrl = icon?.trim()?.takeIf { it.isNotBlank() },
            directSource = ContentVisibilityPolicy.usableDirectSource(directSource),
            categoryName = finalCategoryName,
            categoryId = memberships.firstOrNull(),
            categoryIds = memberships.takeIf { it.isNotEmpty() },
            type = "live",
            containerExtension = safeContainerExtension(extension, fallback = "ts"),
            isAdult = isAdult(isAdult, finalCategoryName)
        ).boundedForRuntime()
    }

    /**
     * Series conversion fills plot, cover and the first non-blank backdrop. It always sets
     * seasonCount to 1.
     */
    internal fun XtreamSeries.toContent(fallbackCategoryId: Int? = null): Content? {
        val title = name?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val resolvedCategoryName = categoryName?.trim()?.takeIf { it.isNotBlank() } ?: rawCategoryName(category)
        val memberships = resolveCategoryMemberships(
            type = "series",
            providerId = id,
            explicitIds = effectiveCategoryIds(primaryCategoryIds, categoryIds, category),
            rawCategoryName = resolvedCategoryName,
            fallbackCategoryId = fallbackCategoryId
        )
        val finalCategoryName = resolvedCategoryName ?: memberships.firstNotNullOfOrNull { categoryName("series", it) }
        return Content(
            id = id,
            title = title,
            overview = plot?.trim()?.takeIf { it.isNotBlank() },
            posterUrl = cover?.trim()?.takeIf { it.isNotBlank() },
            backdropUrl = backdropPath?.firstOrNull { it.isNotBlank() },
            rating = rating?.trim()?.takeIf { it.isNotBlank() },
            year = year?.trim()?.take(4)?.toIntOrNull(),
            categoryName = finalCategoryName,
            categoryId = memberships.firstOrNull(),
            categoryIds = memberships.takeIf { it.isNotEmpty() },
            type = "series",
            seasonCount = 1,
            genres = genre?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() },
            tmdbId = parseTmdbId(tmdbId),
            dateAdded = added?.trim()?.takeIf { it.isNotBlank() },
            isAdult = isAdult(isAdult, finalCategoryName)
        ).boundedForRuntime()
    }

    /**
     * Builds the ordered, de-duplicated id list whose first entry becomes the item's categoryId.
     * For example, explicit ids [5, 0, 7], observed {7, 9} and fallback 5 give [5, 7, 9].
     */
    private fun resolveCategoryMemberships(
        type: String,
        providerId: Int,
        explicitIds: List<Int>,
        rawCategoryName: String?,
        fallbackCategoryId: Int?
    ): List<Int> {
        // The linked set keeps first-seen order, so explicit ids take precedence. Observed,
        // name-derived and fallback ids follow, and non-positive ids are dropped at every step.
        val result = linkedSetOf<Int>()
        explicitIds.filter { it > 0 }.forEach(result::add)
        observedCategoryMemberships[providerMembershipKey(type, providerId)].orEmpty()
            .filter { it > 0 }
            .forEach(result::add)
        val normalizedName = normalizeCategoryName(rawCategoryName.orEmpty())
        if (normalizedName.isNotBlank()) {
            categoryIdsByNormalizedName[type].orEmpty()[normalizedName].orEmpty()
                .filter { it > 0 }
                .forEach(result::add)
        }
        if (fallbackCategoryId != null && fallbackCategoryId > 0) result.add(fallbackCategoryId)
        val bounded = result.take(MAX_CATEGORY_MEMBERSHIPS_PER_ITEM)
        // Recording the result means a later conversion of the same type and provider id also gets
        // these ids, even if its own data lacks them.
        rememberObservedMemberships(type, providerId, bounded)
        return bounded
    }

    /**
     * Caps free-text fields, lists and URLs so that a single provider record cannot carry
     * unbounded data.
     */
    private fun Content.boundedForRuntime(): Content {
        val boundedDescription = description.boundedField()
        val boundedOverview = overview.boundedField()
        val boundedGenres = genres.orEmpty()
            .asSequence()
            .map { it.boundedField(120) }
            .filter { it.isNotBlank() }
            .take(12)
            .toList()
            .ifEmpty { null }
        val boundedCast = cast.orEmpty()
            .asSequence()
            .map { it.boundedField(120) }
            .filter { it.isNotBlank() }
            .take(24)
            .toList()
            .ifEmpty { null }
        val boundedDirector = director.boundedField(120)
        // Replay streams are limited to 16, and each is bounded on its own.
        val boundedReplayStreams = replayStreams.orEmpty().take(16).map { it.boundedForRuntime() }
        val boundedSubtitleTrack = subtitleTrack?.copy(url = subtitleTrack.url.take(2048))
        // The cap of 16 applies before blank URLs are removed, so fewer than 16 tracks may remain.
        val boundedSubtitleTracks = subtitleTracks.orEmpty()
            .take(16)
            .filter { it.url.isNotBlank() }
            .map { track ->
                track.copy(
                    label = track.label.boundedField(),
                    language = track.language.boundedField(),
                    url = track.url.take(2048)
                )
            }
        val boundedValues = listOf(
            title,
            boundedOverview,
            posterUrl,
            backdropUrl,
            rating,
            duration,
            directSource,
            boundedDescription,
            categoryName,
            containerExtension,
            boundedGenres,
            boundedCast,
            boundedDirector,
            youtubeTrailer,
            profileName,
            lockPin,
            boundedReplayStreams,
            boundedSubtitleTrack,
            boundedSubtitleTracks
        )
        // Compares the bounded values with the originals so the same instance is returned when
        // nothing changed, which avoids a copy. Fields listed unchanged on both sides never cause
        // a copy by themselves.
        return if (boundedValues == listOf(
                title,
                boundedOverview,
                posterUrl,
                backdropUrl,
                rating,
                duration,
                directSource,
                boundedDescription,
                categoryName,
                containerExtension,
                genres,
                cast,
                director,
                youtubeTrailer,
                profileName,
                lockPin,
                replayStreams,
                subtitleTrack,
                subtitleTracks
            )
        ) {
            this
        } else {
            copy(
                overview = boundedOverview,
                duration = duration?.boundedField(40),
                description = boundedDescription,
                genres = boundedGenres,
                cast = boundedCast,
                director = boundedDirector,
                replayStreams = boundedReplayStreams,
                subtitleTrack = boundedSubtitleTrack,
                subtitleTracks = boundedSubtitleTracks
            )
        }
    }

    /**
     * Caps the label at 120 characters and the replay URL at 2048 characters. A non-positive
     * duration becomes null.
     */
    private fun ContentReplayStream.boundedForRuntime(): ContentReplayStream =
        copy(
            label = label.boundedField(120),
            replayUrl = replayUrl.take(2048),
            durationSeconds = durationSeconds?.takeIf { it > 0 }
        )

    /**
     * Collapses every whitespace run into one space, trims, then truncates. For example, "  a\n\n
     * b " becomes "a b".
     */
    private fun String.boundedField(limit: Int = MAX_METADATA_FIELD_CHARS): String =
        replace(Regex("\\s+"), " ").trim().take(limit)

    companion object {
        // Both maps live in the companion object, so they are shared by every repository instance.
        // ConcurrentHashMap allows concurrent conversions to read and update them.
        private val categoryIdsByNormalizedName = ConcurrentHashMap<String, Map<String, Set<Int>>>()
        private val observedCategoryMemberships = ConcurrentHashMap<String, Set<Int>>()
        private val LIVE_STREAM_TYPES = setOf("live", "created_live", "radio_stream", "live_stream")
        const val MAX_METADATA_FIELD_CHARS = 2_048
        const val MAX_CATEGORY_MEMBERSHIPS_PER_ITEM = 64

        // Gives keys such as "vod:42", so the same provider id under different types is tracked
        // separately.
        fun providerMembershipKey(type: String, providerId: Int): String = "$type:$providerId"

        // Ignores non-positive provider ids and empty lists. compute merges the new ids into the
        // stored set atomically for that key, keeping existing ids first and at most 64 in total.
        fun rememberObservedMemberships(type: String, providerId: Int, ids: List<Int>) {
            if (providerId <= 0 || ids.isEmpty()) return
            observedCategoryMemberships.compute(providerMembershipKey(type, providerId)) { _, current ->
                (current.orEmpty() + ids.filter { it > 0 }).take(MAX_CATEGORY_MEMBERSHIPS_PER_ITEM).toSet()
            }
        }

        // Accepts a trimmed, lowercased extension of 2 to 8 characters that starts with a letter
        // and continues with letters or digits. For example, " MKV " gives "mkv", while "m" or
        // "mp4?x" gives the fallback.
        fun safeContainerExtension(raw: String?, fallback: String): String {
            val value = raw?.trim()?.lowercase(Locale.ROOT)
            return Regex("^[a-z][a-z0-9]{1,7}$")
                .matches(value.orEmpty())
                .takeIf { it }
                ?.let { value }
                ?: fallback
        }
    }
}
