/*
 * Parses a category response body of unknown shape into Category objects. The body is read through
 * a byte-capped stream and parsed once. walk descends arrays and objects, carrying ids or names
 * taken from map keys as fallbacks. It hands add anything that looks like a category object, or an
 * id/name pair from a flat map. add converts each one through XtreamCategory and appends it to the
 * shared items list, which every step checks against MAX_CATEGORIES. Duplicate ids are removed at
 * the end.
 */
package com.zalrevan.app.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.XtreamCategory
import com.zalrevan.app.util.BoundedInputStream

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import okhttp3.ResponseBody

/**
 * Byte cap on the body stream: 2,097,152 = 2 × 1024 × 1024.
 */
private const val MAX_BODY_BYTES = 2_097_152L
private const val MAX_CATEGORIES = 10_000
/**
 * The root is at depth 0, so depth 10 is still walked and depth 11 is skipped.
 */
private const val MAX_DEPTH = 10

private suspend fun ResponseBody.parseCategoryBodyCategories(
    repository: ContentRepository,
    type: String
): List<Category> = use {
    val root = JsonParser.parseReader(
        InputStreamReader(BoundedInputStream(it.byteStream(), MAX_BODY_BYTES), StandardCharsets.UTF_8)
    )
    val items = mutableListOf<Category>()

    // Works on a deep copy, so the walked tree stays as it was whatever injectMapContext does with
    // its input. Failed conversions, blank names and ids of zero or less are dropped silently. A
    // negative parentId or stream count becomes 0, while a null count stays null.
    fun add(element: JsonElement, fallbackId: Int? = null, fallbackName: String? = null) {
        if (items.size >= MAX_CATEGORIES) return
        val safeElement = element.deepCopy()
        val withContext = repository.injectMapContext(safeElement, XtreamCategory::class.java, fallbackId, fallbackName)
        val category = runCatching { repository.gson.fromJson(withContext, XtreamCategory::class.java) }.getOrNull() ?: return
        val name = category.name?.trim().orEmpty()
        if (name.isBlank()) return
        if (category.id <= 0) return
        items += Category(
            id = category.id,
            name = name,
            type = type,
            parentId = category.parentId.coerceAtLeast(0),
            isAdult = repository.isAdult(null, name),
            streamsCount = category.streamsCount?.coerceAtLeast(0)
        )
    }

    // Any id-like key is enough to count as a category. A name-like key also needs an inherited
    // key id or a parent-id key. For example, {"name":"News"} under key "12" counts, but at the
    // root it is walked instead.
    fun looksLikeCategoryObject(obj: JsonObject, fallbackId: Int?, fallbackName: String?): Boolean {
        val fields = obj.keySet().mapTo(mutableSetOf()) { key -> repository.normalizeJsonKey(key) }
        val hasId = fields.any { it in ContentRepository.CATEGORY_OBJECT_ID_JSON_KEYS }
        val hasName = fields.any { it in ContentRepository.CATEGORY_NAME_JSON_KEYS }
        val hasParent = fields.any { it == "parentid" || it == "parent_id" }
        return hasId || (hasName && (fallbackId != null || hasParent)) || (fallbackName != null && hasId)
    }

    fun walk(
        element: JsonElement,
        fallbackId: Int? = null,
        fallbackName: String? = null,
        depth: Int = 0
    ) {
        if (items.size >= MAX_CATEGORIES || depth > MAX_DEPTH || element.isJsonNull) return
        // Array entries inherit the same fallbacks, so each item of a list under key "5" gets 5 as
        // its fallback id.
        if (element.isJsonArray) {
            element.asJsonArray.forEach { child ->
                walk(child, fallbackId, fallbackName, depth + 1)
            }
            return
        }
        if (!element.isJsonObject) return
        val obj = element.asJsonObject
        if (looksLikeCategoryObject(obj, fallbackId, fallbackName)) {
            add(obj, fallbackId, fallbackName)
            return
        }

        obj.entrySet().forEach { (rawKey, child) ->
            val key = rawKey.trim()
            // Only all-digit keys give an id, so " 42 " trims to 42. Digit strings too large for
            // Int give null.
            val keyId = key.takeIf { it.matches(Regex("\\d+")) }?.toIntOrNull()
            val normalizedKey = repository.normalizeJsonKey(rawKey)
            val keyName = key.takeIf {
                it.isNotBlank() && keyId == null && normalizedKey !in ContentRepository.CATEGORY_WRAPPER_FIELDS
            }

            if (child.isJsonObject || child.isJsonArray) {
                // Wrapper fields pass the inherited id/name through instead of their own key.
                val childId = if (normalizedKey in ContentRepository.CATEGORY_WRAPPER_FIELDS) fallbackId else keyId
                val childName = if (normalizedKey in ContentRepository.CATEGORY_WRAPPER_FIELDS) fallbackName else keyName
                // Depth grows at every object or array level, so MAX_DEPTH bounds both kinds of
                // nesting.
                walk(child, childId, childName, depth + 1)
            } else if (child.isJsonPrimitive && keyId != null) {
                // Map of id -> name.
                val name = runCatching { child.asString }.getOrNull()?.trim()
                // Numeric values are rejected, so {"7":"3"} adds nothing, while {"7":"Sports"}
                // adds id 7 named Sports.
                if (!name.isNullOrBlank() && name.toDoubleOrNull() == null) {
                    add(
                        JsonObject().apply {
                            addProperty("category_id", keyId)
                            addProperty("category_name", name)
                        },
                        keyId,
                        name
                    )
                }
            } else if (child.isJsonPrimitive && keyName != null) {
                // Map of name -> id.
                val childId = runCatching { child.asString.trim().toDouble().toInt() }.getOrNull()?.takeIf { it > 0 }
                // "12.0" or 12.9 truncate to 12, and zero, negatives and non-numbers are skipped.
                // So {"Movies":"12"} adds id 12 named Movies.
                if (childId != null) {
                    add(
                        JsonObject().apply {
                            addProperty("category_id", childId)
                            addProperty("category_name", keyName)
                        },
                        childId,
                        keyName
                    )
                }
            }
        }
    }

    // Keeps the first category seen for each id, because type is the same for every pair.
    walk(root)
    items
        .distinctBy { type to it.id }
        .take(MAX_CATEGORIES)
}
