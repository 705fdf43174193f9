/*
 * Defines search scopes that filter catalog content by content type and, for the label-based
 * scopes, also by category names, genres, category ids or sport kind. A caller first builds a
 * membership set with categoryMembership from the category list, then passes it to accepts for
 * each content item. All label matching runs on text normalized through CatalogTextIndex and
 * compares whole words only.
 */
package com.zalrevan.app.ui.search

import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.CatalogTextIndex
import com.zalrevan.app.util.CategoryMenuPolicy

enum class HubSearchScope(
    val key: String,
    val label: String,
    val allowedTypes: Set<ContentType>,
    private val categoryLabels: Set<String> = emptySet(),
) {
    MOVIES("movies", "Filmes", setOf(ContentType.MOVIE)),
    SERIES("series", "Séries", setOf(ContentType.SERIES)),
    LIVE("live", "TV Ao Vivo", setOf(ContentType.LIVE)),
    SPORTS("sports", "Esportes", setOf(ContentType.LIVE), setOf(
        "esporte", "esportes", "sport", "sports", "futebol", "football", "soccer",
        "sportv", "espn", "premiere", "combate", "nba", "basquete", "ufc", "mma",
        "jogos do dia", "jogos de hoje", "tenis", "volei", "formula 1",
    )),
    ANIMES("animes", "Animes", setOf(ContentType.MOVIE, ContentType.SERIES), setOf("anime", "animes", "crunchyroll")),
    DORAMAS("doramas", "Doramas", setOf(ContentType.MOVIE, ContentType.SERIES), setOf(
        "dorama", "doramas", "kdrama", "kdramas", "k drama", "k dramas",
        "jdrama", "j drama", "cdrama", "c drama", "dramas asiaticos", "drama asiatico",
    )),
    KIDS("kids", "Infantil", ContentType.values().toSet(), setOf(
        "infantil", "infantis", "kids", "crianca", "criancas", "children",
        "childrens", "desenhos", "para os pequenos", "pre escolar", "pre escolares",
    ));

    /**
     * Only scopes that list category labels need a positive label or membership match; the plain
     * type scopes accept any active item of an allowed type.
     */
    val requiresMembership: Boolean get() = categoryLabels.isNotEmpty()
    val initialMessage: String get() = "Digite um título para buscar em $label."

    fun matchesCategory(label: String?): Boolean {
        val normalized = CatalogTextIndex.normalize(label.orEmpty())
        // Padding with spaces makes each label match whole words or phrases only: " esportes "
        // does not contain " esporte ", which is why both forms are listed, and "formula 1" must
        // appear as the full phrase.
        val padded = " $normalized "
        return categoryLabels.any { padded.contains(" $it ") }
    }

    fun accepts(
        content: Content,
        categoryMembership: Set<Pair<ContentType, Int>> = emptySet(),
    ): Boolean {
        // These rejections apply to every scope and run before any label check, so a matching
        // label never admits adult, inactive or blocked items.
        if (
            !content.isActive ||
            content.isAdult ||
            content.isShowAllCard ||
            content.type !in allowedTypes ||
            CategoryMenuPolicy.isHardBlockedContentCategory(content.categoryName)
        ) return false
        if (!requiresMembership) return true
        if (matchesCategory(content.categoryName)) return true
        if (content.genres.orEmpty().any(::matchesCategory)) return true
        // Ids are paired with the item's own type, so a selected id of another content type does
        // not count.
        content.categoryId?.let { id ->
            if (categoryMembership.contains(content.type to id)) return true
        }
        if (content.categoryIds.orEmpty().any { id -> categoryMembership.contains(content.type to id) }) return true
        // Sport kind is consulted only for SPORTS, and only after every other check has failed.
        return this == SPORTS && matchesCategory(content.sportKind)
    }

    fun categoryMembership(categories: List<Category>): Set<Pair<ContentType, Int>> {
        // Hidden categories are dropped first, so neither they nor anything beneath them can join
        // the set.
        val visible = categories.filter(CategoryMenuPolicy::shouldExposeCategory)
        val selected = visible
            .filter { category -> matchesCategory(category.name) }
            .mapNotNull { category ->
                categoryType(category.type)?.let { it to category.id }
            }
            .filter { (type) -> type in allowedTypes }
            .toMutableSet()
        // Extend membership to descendants of selected categories until nothing new is added.
        var changed: Boolean
        // Each pass adds visible categories whose parent of the same type is already selected,
        // until a pass adds nothing. A grandchild listed before its parent is therefore picked up
        // on a later pass. The loop ends because the set only grows and is bounded by the visible
        // list.
        do {
            changed = false
            visible.forEach { category ->
                val type = categoryType(category.type) ?: return@forEach
                val parent = type to category.parentId
                if (parent in selected) {
                    // The add call comes first so that it always runs, even when changed is
                    // already true.
                    changed = selected.add(type to category.id) || changed
                }
            }
        } while (changed)
        return selected
    }

    companion object {
        fun fromKey(key: String?): HubSearchScope? = values().firstOrNull { it.key == key }

        /**
         * Unrecognized or null type strings yield null, and those categories are skipped.
         */
        private fun categoryType(value: String?): ContentType? = when (CatalogTextIndex.normalize(value.orEmpty())) {
            "streams", "canais", "stream", "live", "canal" -> ContentType.LIVE
            "filmes", "movies", "vod", "filme", "movie" -> ContentType.MOVIE
            "series", "serie" -> ContentType.SERIES
            else -> null
        }
    }
}
