package com.zalrevan.app.data

import com.zalrevan.app.model.Content

/** Prefijo de series del catálogo local para la cuenta dada. */
internal suspend fun homeSeriesPrefix(account: String, limit: Int): List<Content> =
    ContentRepository.localCatalog.prefix(
        account,
        "series",
        limit,
        CatalogVisibleFilter
    )
