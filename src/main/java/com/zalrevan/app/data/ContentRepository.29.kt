/*
 * Turns loosely shaped provider category data into bounded lists of positive integer IDs and text
 * labels, and trims Content records to fixed sizes before they are used. Raw JSON goes through
 * collectCategoryIds, which recurses through primitives, arrays and objects up to depth 8, and
 * effectiveCategoryIds merges that output with ID lists that were already parsed. rawCategoryName
 * pulls a label out of the same kind of value. Both rely on normalizeJsonKey so that the companion
 * key sets match regardless of case or punctuation. Category names are looked up in a process-wide
 * map keyed by type and ID, and credentials reads the session from ApiClient, failing when it is
 * incomplete.
 */
package com.zalrevan.app.data

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.zalrevan.app.model.Content
import java.util.concurrent.ConcurrentHashMap

class ContentRepository {
    companion object {
        /**
         * Lives in the companion, so every instance shares it; keys pair a type string with an ID,
         * so the same ID under two types can map to different names.
         */
        private val categoryNames = ConcurrentHashMap<Pair<String, Int>, String>()
        /**
         * Matched against normalized keys, so "Category-IDs" and "category_ids" both hit after
         * normalizeJsonKey strips characters outside a-z, 0-9 and underscore.
         */
        private val CATEGORY_ID_JSON_KEYS = CATEGORY_OBJECT_ID_JSON_KEYS + setOf(
            "categoryids", "category_ids", "categorylist", "category_list", "category_id_list",
            "groupids", "group_ids",
        )

        private val CATEGORY_NAME_JSON_KEYS = setOf(
            "name", "title", "categoryname", "category_name", "categorytitle", "category_title",
            "groupname", "group_name", "grouptitle", "group_title",
        )

        /**
         * Single-key objects whose key is one of these are treated as containers, never as a
         * category label, in rawCategoryName.
         */
        private val CATEGORY_WRAPPER_FIELDS = setOf(
            "data", "items", "item", "categories", "category", "results", "result", "response",
            "payload", "list", "records", "rows", "entries", "groups", "collections", "catalog",
            "catalogue", "content", "contents", "all",
        )
    }

    /**
     * Appends a positive fallback only when it is absent: [3, 4] with 9 gives [3, 4, 9], while 4,
     * 0 or null return ids unchanged. The cap of 64 drops the appended ID when ids already holds
     * 64.
     */
    private fun withFallbackCategory(ids: List<Int>, fallbackCategoryId: Int?): List<Int> =
        fallbackCategoryId
            ?.takeIf { it > 0 && ids.none { id -> id == it } }
            ?.let { (ids + it).distinct().take(64) }
            ?: ids

    /**
     * Merges sources in priority order (primary, explicit, then IDs parsed from raw JSON) and
     * keeps positives only; [2], [2, 5] and "7" give [2, 5, 7]. The first take(64) runs before
     * de-duplication, so repeats count toward that cap.
     */
    private fun effectiveCategoryIds(
        primaryCategoryIds: List<Int>?,
        explicitCategoryIds: List<Int>?,
        rawCategoryValue: JsonElement?,
    ): List<Int> = buildList {
        (primaryCategoryIds ?: emptyList())
            .plus(explicitCategoryIds ?: emptyList())
            .plus(collectCategoryIds(rawCategoryValue))
            .asSequence()
            .filter { it > 0 }
            .take(64)
            .forEach(::add)
    }.distinct().take(64)

    /** Catálogos XC podem trazer IDs em arrays, campos soltos ou IDs ocultos como chaves de um objeto. */
    private fun collectCategoryIds(element: JsonElement?, depth: Int = 0): List<Int> {
        // Depth 8 bounds the recursion, including strings that hold JSON and are parsed again one
        // level deeper.
        if (element == null || element.isJsonNull || depth >= 8) return emptyList()

        if (element.isJsonPrimitive) {
            val raw = runCatching { element.asJsonPrimitive.asString.trim() }
                .getOrDefault("")
                .take(MAX_PROVIDER_JSON_CHARS)
            // A numeric string is taken as one ID after truncating any fraction, so "12.7" gives
            // 12. Zero, negatives and values above Int.MAX_VALUE fall through to the checks below.
            raw.toDoubleOrNull()?.toLong()?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }?.let {
                return listOf(it.toInt())
            }
            return when {
                // Strings shaped like JSON arrays or objects are parsed and walked; malformed text
                // yields an empty list instead of throwing.
                raw.startsWith("[") && raw.endsWith("]") || raw.startsWith("{") && raw.endsWith("}") ->
                    runCatching { collectCategoryIds(JsonParser.parseString(raw), depth + 1) }
                        .getOrDefault(emptyList())
                        .take(64)

                // Accepts digit runs separated by comma, semicolon, pipe or slash, so "3, 7|9"
                // gives [3, 7, 9]; zeros are dropped and repeats removed.
                raw.matches(Regex("\\d+(?:\\s*[,;|/]\\s*\\d+)*")) -> Regex("\\d+")
                    .findAll(raw)
                    .mapNotNull { it.value.toIntOrNull() }
                    .filter { it > 0 }
                    .distinct()
                    .take(64)
                    .toList()

                else -> emptyList()
            }
        }

        if (element.isJsonArray) {
            // The set keeps the first occurrence of each ID across items and stops adding once 64
            // are collected.
            return buildSet {
                for (item in element.asJsonArray) {
                    if (size < 64) {
                        collectCategoryIds(item, depth + 1).asSequence()
                            .filter { it > 0 }
                            .take(64 - size)
                            .forEach(::add)
                    }
                }
            }.toList()
        }

        // Precedence is direct IDs first, then IDs found inside the values of numeric keys, then
        // the numeric keys themselves. {"5": "Drama", "8": "Action"} yields [5, 8], while {"5":
        // [3]} yields [3].
        if (element.isJsonObject) {
            val objectValue = element.asJsonObject
            val direct = LinkedHashSet<Int>()
            val objectKeyIds = LinkedHashSet<Int>()
            val nested = LinkedHashSet<Int>()
            // Starts true only for a non-empty object and turns false at the first key that is not
            // a plain decimal Int.
            var allKeysAreIds = objectValue.entrySet().isNotEmpty()
            for ((key, value) in objectValue.entrySet()) {
                val boundedKey = key.take(180)
                val normalized = normalizeJsonKey(boundedKey)
                // Digit strings too large for Int give null here, so such keys count as non-ID
                // keys.
                val keyId = boundedKey.trim().takeIf { it.matches(Regex("\\d+")) }?.toIntOrNull()
                if (keyId == null) {
                    allKeysAreIds = false
                } else if (keyId > 0 && objectKeyIds.size < 64) {
                    objectKeyIds += keyId
                }
                // Every value is walked, but its IDs are kept only under a known ID key (direct)
                // or a numeric key (nested); other keys contribute nothing.
                val ids = collectCategoryIds(value, depth + 1).asSequence().filter { it > 0 }
                val target = if (normalized in CATEGORY_ID_JSON_KEYS) {
                    direct
                } else if (keyId != null) {
                    nested
                } else {
                    null
                }
                target?.takeIf { it.size < 64 }?.let { bucket ->
                    ids.take(64 - bucket.size).forEach(bucket::add)
                }
            }
            // IDs aninhados e chaves numéricas só valem quando todas as chaves do objeto são IDs.
            return direct.ifEmpty { if (allKeysAreIds) nested else emptySet() }
                .ifEmpty { if (allKeysAreIds) objectKeyIds else emptySet() }
                .toList()
                .take(64)
        }

        return emptyList()
    }

    /**
     * Trims every text field and caps its length. Blank optional strings and empty lists become
     * null, while title stays non-null even when empty.
     */
    private fun boundedForRuntime(content: Content): Content = content.copy(
        title = content.title.trim().take(240),
        description = content.description?.trim()?.take(6_000)?.ifBlank { null },
        posterUrl = content.posterUrl?.trim()?.take(4_096)?.ifBlank { null },
        bannerUrl = content.bannerUrl?.trim()?.take(4_096)?.ifBlank { null },
        videoUrl = content.videoUrl?.trim()?.take(4_096)?.ifBlank { null },
        directSourceUrl = content.directSourceUrl?.trim()?.take(4_096)?.ifBlank { null },
        rating = content.rating?.trim()?.take(32)?.ifBlank { null },
        duration = content.duration?.trim()?.take(80)?.ifBlank { null },
        categoryName = content.categoryName?.trim()?.take(180)?.ifBlank { null },
        categoryIds = content.categoryIds.orEmpty()
            .asSequence().filter { it > 0 }.distinct().take(64).toList()
            .takeIf { it.isNotEmpty() },
        genres = content.genres.orEmpty()
            .asSequence().map { it.trim() }.filter { it.isNotBlank() }.distinct().take(24).toList()
            .takeIf { it.isNotEmpty() },
        containerExtension = content.containerExtension?.trim()?.take(16)?.ifBlank { null },
        addedAt = content.addedAt?.trim()?.take(64)?.ifBlank { null },
        streamKind = content.streamKind?.trim()?.take(32)?.ifBlank { null },
        epgNowTitle = content.epgNowTitle?.trim()?.take(180)?.ifBlank { null },
        epgNextTitle = content.epgNextTitle?.trim()?.take(180)?.ifBlank { null },
        epgMatchType = content.epgMatchType?.trim()?.take(32)?.ifBlank { null },
        epgLogo = content.epgLogo?.trim()?.take(4_096)?.ifBlank { null }
    )

    /** Extrai apenas rótulos textuais de categoria. IDs começados por [ nunca viram nome. */
    private fun rawCategoryName(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null
        // A primitive counts as a name only if it is non-blank, does not parse as a number and
        // does not start like JSON.
        if (element.isJsonPrimitive) {
            val raw = runCatching { element.asJsonPrimitive.asString.trim() }.getOrDefault("")
            return raw.takeIf {
                it.isNotBlank() && it.toDoubleOrNull() == null && !it.startsWith("[") && !it.startsWith("{")
            }?.take(180)
        }
        if (!element.isJsonObject) return null
        val objectValue = element.asJsonObject
        // The first recognized name key holding non-numeric text wins, in the object's entry
        // order.
        for ((key, value) in objectValue.entrySet()) {
            if (normalizeJsonKey(key) in CATEGORY_NAME_JSON_KEYS && value.isJsonPrimitive) {
                runCatching { value.asString.trim() }.getOrNull()
                    ?.takeIf { it.isNotBlank() && it.toDoubleOrNull() == null }
                    ?.let { return it.take(180) }
            }
        }
        // Alguns provedores usam o nome real como chave: {"Drama": [id1, id2]}.
        // Aceita somente um rótulo e IDs normalizáveis; não torna uma coleção
        // arbitrária num campo "category_name" com base na aparência.
        val entries = objectValue.entrySet().toList()
        if (entries.size != 1) return null
        val (key, value) = entries.first()
        val normalized = normalizeJsonKey(key)
        // Rejects numeric keys and wrapper names, so {"data": [1]} is not read as a category
        // called "data", while {"Drama": [1, 2]} returns "Drama".
        if (key.toIntOrNull() != null || normalized in CATEGORY_WRAPPER_FIELDS) return null
        if (collectCategoryIds(value).isEmpty()) return null
        return key.trim().take(180).takeIf { it.isNotBlank() }
    }

    /** Normaliza o formato das chaves JSON. */
    private fun normalizeJsonKey(value: String): String = value
        .trim()
        .lowercase()
        .replace(Regex("[^a-z0-9_]+"), "")

    /**
     * Unions the single ID with the list and keeps positives only; the set removes an ID present
     * in both.
     */
    private fun contentCategoryIds(content: Content): Set<Int> = buildSet {
        content.categoryId?.takeIf { it > 0 }?.let(::add)
        content.categoryIds.orEmpty().filter { it > 0 }.forEach(::add)
    }

    /**
     * Returns null for a null ID or when no name has been stored for that type and ID pair.
     */
    private fun categoryName(type: String, id: Int?): String? = id?.let { categoryNames[type to it] }

    /**
     * error() throws IllegalStateException when either value is null or blank, so callers get both
     * credentials or an exception.
     */
    private fun credentials(): Pair<String, String> {
        val username = ApiClient.username
        val password = ApiClient.password
        if (username.isNullOrBlank() || password.isNullOrBlank()) error("Sessão não autenticada")
        return username to password
    }

}

/**
 * Caps string values before collectCategoryIds tests them or parses them again as JSON.
 */
private const val MAX_PROVIDER_JSON_CHARS = 32_768
