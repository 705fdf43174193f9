/*
 * Holds the home screen's state as private MutableLiveData fields, each exposed as read-only
 * LiveData so only this view model can publish values. Background work is tracked through nullable
 * Job handles, and onCleared cancels them all when the view model is destroyed. Small helpers
 * filter categories through CategoryMenuPolicy and turn category types into stable keys.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalrevan.app.data.VirtualCategoryTarget
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.model.StreamingHub
import com.zalrevan.app.util.CategoryMenuPolicy
import kotlinx.coroutines.Job
import java.util.Locale

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val _sections = MutableLiveData<List<HomeSection>>()
    val sections: LiveData<List<HomeSection>> = _sections

    private val _featuredContent = MutableLiveData<List<Content>>()
    val featuredContent: LiveData<List<Content>> = _featuredContent

    private val _tabsLive = MutableLiveData<List<String>>()
    val tabsLive: LiveData<List<String>> = _tabsLive

    /**
     * Starts as true, while isLoading starts as false; the list fields start with no value, so
     * their observers receive nothing until a value is first set.
     */
    private val _isHomeSections = MutableLiveData(true)
    val isHomeSections: LiveData<Boolean> = _isHomeSections

    private val _isLoading = MutableLiveData(false)
    val isLoading: LiveData<Boolean> = _isLoading

    private val _categoryContent = MutableLiveData<List<Content>>()
    val categoryContent: LiveData<List<Content>> = _categoryContent

    /**
     * Nullable, so publishing null can replace an earlier message.
     */
    private val _categoryError = MutableLiveData<String?>()
    val categoryError: LiveData<String?> = _categoryError

    /**
     * Each handle lets later work, or onCleared, cancel a running coroutine; a null handle is
     * skipped by the safe call.
     */
    private var categoryFullJob: Job? = null
    private var categoryPreviewJob: Job? = null
    private var categorySyncJob: Job? = null
    private var coreSyncJob: Job? = null
    private var featuredJob: Job? = null
    private var homePublishJob: Job? = null
    private var homeRecoveryJob: Job? = null
    private var liveEpgJob: Job? = null
    private var periodicSyncJob: Job? = null
    private var persistJob: Job? = null
    private var todayGamesDelayJob: Job? = null
    private var todayGamesJob: Job? = null
    private var todayGamesRestoreJob: Job? = null

    /**
     * Keeps only the categories the policy accepts, in their original order; an empty list gives
     * an empty list.
     */
    private fun filterAdultCategories(contents: List<Category>): List<Category> {
        val policy = CategoryMenuPolicy
        return contents.filter { policy.shouldExposeCategory(it) }
    }

    private fun isAdultCategory(name: String): Boolean {
        return CategoryMenuPolicy.isAdultLabel(name)
    }

    // Maps the known type aliases onto "vod" or "series"; anything else yields null.
    private fun normalizeHomeCategoryType(type: String?): String? {
        // Trimming and lowercasing with Locale.ROOT keeps matching independent of the device
        // locale, so " Movie " gives "vod" and null input gives null.
        return when (type?.trim()?.lowercase(Locale.ROOT)) {
            "movies", "vod", "movie" -> "vod"
            "series", "serie" -> "series"
            else -> null
        }
    }

    /**
     * Known aliases collapse to one key, so ("Movies", 12) and ("movie", 12) both give "vod:12";
     * an unknown type falls back to its lowercased but untrimmed text, so ("Live", 5) gives
     * "live:5".
     */
    private fun subcategoryKey(type: String, categoryId: Int): String {
        val normalized = normalizeHomeCategoryType(type) ?: type.lowercase(Locale.ROOT)
        return "$normalized:$categoryId"
    }

    /**
     * Cancels every tracked job before super.onCleared() so no coroutine keeps running after the
     * view model is gone; some handles are also reset to null.
     */
    override fun onCleared() {
        homePublishJob?.cancel()
        persistJob?.cancel()
        categoryPreviewJob?.cancel()
        categoryFullJob?.cancel()
        liveEpgJob?.cancel()
        liveEpgJob = null
        todayGamesJob?.cancel()
        todayGamesJob = null
        todayGamesDelayJob?.cancel()
        todayGamesDelayJob = null
        todayGamesRestoreJob?.cancel()
        todayGamesRestoreJob = null
        categorySyncJob?.cancel()
        coreSyncJob?.cancel()
        periodicSyncJob?.cancel()
        homeRecoveryJob?.cancel()
        featuredJob?.cancel()
        cancelHomeSubcategoryWork()
        cancelVirtualRailWork()
        super.onCleared()
    }

    private fun availableStreamingHubs(): List<StreamingHub> = STREAMING_HUBS

    fun resumeCategoryIfNeeded() {}

    private data class CachedHomeCore(
        val movies: List<Content>,
        val series: List<Content>,
        val animes: List<Content>,
        val doramas: List<Content>
    )

    /**
     * Every field has a default, so callers set only the fields that apply to their kind of
     * request.
     */
    private data class CategoryRequest(
        val topLevelType: String? = null,
        val categoryId: Int? = null,
        val categoryName: String = "",
        val categoryType: String? = null,
        val curatedKeywords: List<String>? = null,
        val virtualKey: String? = null,
        val virtualTargets: List<VirtualCategoryTarget>? = null,
        val serverSectionKey: String? = null
    )

    private data class SubcategoryLoadRequest(
        val category: Category,
        val forceRefresh: Boolean
    )

    private data class VirtualRailSpec(
        val key: String,
        val title: String,
        val selectors: List<VirtualSelector>
    )

    /**
     * Names are kept in a Set, so duplicates passed to selector collapse; selector("vod", "A",
     * "A") holds just {"A"}.
     */
    private data class VirtualSelector(
        val type: String,
        val names: Set<String>
    )

    companion object {
        private val STREAMING_HUBS: List<StreamingHub> = emptyList()

        private fun selector(type: String, vararg names: String): VirtualSelector {
            return VirtualSelector(type, names.toSet())
        }
    }

}
