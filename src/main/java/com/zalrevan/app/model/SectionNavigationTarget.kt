/*
 * Identifies a section by source key and title, with optional server, virtual or category
 * references.
 */
package com.zalrevan.app.model

data class SectionNavigationTarget(
    val sourceStableKey: String,
    val title: String,
    val serverSectionKey: String? = null,
    val virtualKey: String? = null,
    val categoryId: Int? = null,
    val categoryType: String? = null
)
