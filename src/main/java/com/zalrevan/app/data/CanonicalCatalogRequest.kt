package com.zalrevan.app.data

import com.zalrevan.app.model.Content
import kotlinx.coroutines.sync.withPermit

// Holds a catalog load slot for the duration of the load.
private suspend fun ContentRepository.canonicalCatalogRequest(type: String): List<Content> =
    ContentRepository.catalogLoadSlots.withPermit {
        // withPermit suspends until a slot is free and releases it even when the load throws. This
        // caps how many canonical catalog loads run at once.
        loadCanonicalCatalog(type)
    }
