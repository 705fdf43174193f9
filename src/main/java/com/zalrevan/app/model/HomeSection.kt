/*
 * Models one home-screen row with its contents and load flags, and derives a string key and a
 * navigation target that identify the row.
 */
package com.zalrevan.app.model

data class HomeSection(
    val name: String,
    val contents: List<Content> = emptyList(),
    val categoryId: Int? = null,
    val categoryType: String? = null,
    val virtualKey: String? = null,
    val serverSectionKey: String? = null,
    val streamingHubs: List<StreamingHub> = emptyList(),
    val showAll: Boolean = false,
    val isLoading: Boolean = false,
    val loadFailed: Boolean = false
) {
    /**
     * Takes the first identity present, in this order: server key, virtual key, hubs, category,
     * name; categoryType "LIVE" with categoryId 7 gives "category:live:7", while the name fallback
     * is not lowercased.
     */
    val stableKey: String
        get() = when {
            !serverSectionKey.isNullOrBlank() -> "server:${serverSectionKey.lowercase()}"
            !virtualKey.isNullOrBlank() -> "virtual:${virtualKey.lowercase()}"
            streamingHubs.isNotEmpty() -> "editorial:streaming-hubs"
            categoryId != null && !categoryType.isNullOrBlank() -> "category:${categoryType.lowercase()}:$categoryId"
            else -> "editorial:$name"
        }

    /**
     * Copies only identifying fields, keyed by stableKey, so the target never carries contents or
     * loading state.
     */
    fun navigationTarget(): SectionNavigationTarget = SectionNavigationTarget(
        sourceStableKey = stableKey,
        title = name,
        serverSectionKey = serverSectionKey,
        virtualKey = virtualKey,
        categoryId = categoryId,
        categoryType = categoryType
    )
}
