/*
 * Holds the Home screen state: content caches, server section metadata and per-category rail
 * state, published to observers through LiveData. Data arrives by three paths: a server-driven v8
 * response (applyServerDrivenHome), the older screen response (applyScreenHome), or a saved
 * snapshot and taxonomy restored from disk. Publishing to the Home only happens while selectedTab
 * is 0 and no drawer category is pending. The suspend functions load and sanitise on IO and
 * Default, then apply on the caller's context. The LiveData value setters they reach require that
 * caller to be on the main thread.
 */
package com.zalrevan.app.ui.home

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenHomeResponse
import com.zalrevan.app.data.ScreenHomeV8Response
import com.zalrevan.app.data.ScreenHomeV8Section
import com.zalrevan.app.model.Category
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.HomeSection
import com.zalrevan.app.model.StreamingHub
import com.zalrevan.app.util.PerformanceTrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ViewModel que gerencia o estado da interface do usuário e os dados da aplicação.
 * Utiliza o repositório para buscar dados de forma assíncrona e coordena o preenchimento de seções no LiveData.
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    // Repositório responsável pelo acesso aos dados do servidor
    internal val repository = ContentRepository()

    // LiveData para conteúdo em destaque e seções da Home
    internal val _featuredContent = MutableLiveData<List<Content>>(emptyList())
    /**
     * Rails shown on the Home; publishServerDrivenSections compares against this before assigning.
     */
    private val _sections = MutableLiveData<List<HomeSection>>(emptyList())
    /**
     * Starts true and is cleared by every successful apply path.
     */
    private val _isLoading = MutableLiveData<Boolean>(true)
    
    private val _tabs = MutableLiveData<List<String>>(emptyList())
    private val _isHomeSections = MutableLiveData<Boolean>(true)

    // Variáveis para controle de abas de categorias de menu
    internal val fixedTabs: List<String>

    /**
     * restoreCachedTaxonomy only fills this while it is still empty, so categories already loaded
     * are kept.
     */
    internal var categories = emptyList<Category>()
    internal var moviesCache = emptyList<Content>()
    internal var seriesCache = emptyList<Content>()
    /**
     * Launches and top 10 only feed the featured pool in the code shown.
     */
    private var launchesCache = emptyList<Content>()
    private var top10Cache = emptyList<Content>()
    /**
     * Fallback for the today_games section when the server sends it without items.
     */
    internal var todayGamesCache = emptyList<Content>()
    internal var animesCache = emptyList<Content>()
    internal var doramasCache = emptyList<Content>()
    private var homeRailOrder = emptyList<String>()
    /** Seções da Home vindas do servidor. */
    internal var serverHomeSections = emptyList<HomeSection>()
    /**
     * Keyed by the trimmed, lowercased section key, in server order; cleared on every v8 apply.
     */
    internal val serverHomeSectionMeta = linkedMapOf<String, ScreenHomeV8Section>()
    /**
     * Rails per category key, each capped at 10 items when filled from applyScreenHome.
     */
    internal val subcategoryContents = linkedMapOf<String, List<Content>>()
    /**
     * These key sets and the two timestamp maps below are always cleared together.
     */
    private val loadedSubcategoryKeys = hashSetOf<String>()
    private val failedSubcategoryKeys = hashSetOf<String>()
    internal val loadingSubcategoryKeys = hashSetOf<String>()
    private val subcategoryRetryAtMs = hashMapOf<String, Long>()
    /**
     * Times come from SystemClock.elapsedRealtime, so they survive wall-clock changes.
     */
    private val subcategoryValidatedAtMs = hashMapOf<String, Long>()
    /**
     * Tab 0 is the Home; any other value blocks Home publishing.
     */
    var selectedTab = 0
        private set

    // Controle do último assistido carregado
    internal var continueWatching = emptyList<Content>()

    // Controle de favoritos carregados
    internal var savedList = emptyList<Content>()

    /**
     * Personal rails come first, then the server sections. Each personal rail drops stale
     * identities, passes through homeVisibleContents and keeps 10 items; an empty rail is left
     * out. For example, 15 items with 2 stale leave 13, and at most 10 of them are shown.
     */
    private fun buildServerDrivenHomeSections(): List<HomeSection> {
        val built = mutableListOf<HomeSection>()
        continueWatching.filterNot { ContentRepository.isKnownStaleIdentity(it) }.let { homeVisibleContents(it).take(10) }
            .takeIf { it.isNotEmpty() }?.let { built += HomeSection("Continuar assistindo", it) }
        savedList.filterNot { ContentRepository.isKnownStaleIdentity(it) }.let { homeVisibleContents(it).take(10) }
            .takeIf { it.isNotEmpty() }?.let { built += HomeSection("Favoritos", it) }
        built.addAll(serverHomeSections)
        return built
    }

    internal fun publishServerDrivenSections() {
        // Returns without publishing outside server-driven mode, off the Home tab, or while a
        // drawer category is pending.
        if (!serverDrivenMode || selectedTab != 0 || drawerCategoryPending) return
        val next = buildServerDrivenHomeSections()
        // Assigns only when the list differs under equals, so observers are not notified again for
        // the same content.
        if (_sections.value != next) _sections.value = next
    }

    internal fun applyServerDrivenHome(home: ScreenHomeV8Response, source: String, startedAt: Long) {
        // An empty response leaves all earlier state and the mode unchanged.
        if (home.sections.isEmpty()) return
        // Set before building, so it stays on even when every section is dropped at the empty
        // check below.
        serverDrivenMode = true
        serverHomeSectionMeta.clear()
        val built = home.sections.mapNotNull { raw ->
            val key = raw.key.trim().lowercase()
            // Sections with a blank key are skipped and get no metadata entry.
            if (key.isBlank()) return@mapNotNull null
            serverHomeSectionMeta[key] = raw
            when (key) {
                "streamings" -> raw.providers.mapNotNull { provider ->
                    val id = provider.providerKey.trim()
                    val name = provider.title.trim()
                    // A provider needs both providerKey and title. A blank key becomes
                    // "streaming-" plus the id, so providerKey 42 gives "streaming-42".
                    if (id.isBlank() || name.isBlank()) return@mapNotNull null
                    StreamingHub(provider.key.ifBlank { "streaming-$id" }, name, id)
                }.takeIf { it.isNotEmpty() }?.let {
                    HomeSection(raw.title, streamingProviders = it)
                }
                "today_games" -> {
                    // Items are forced to type "live", sanitised and capped at 40. When none
                    // remain, todayGamesCache is used instead. The lambda parameter shadows that
                    // field, so the field itself is not updated here.
                    val games = sanitizeScreenContents(raw.items.map { item -> item.copy(type = "live") }).take(40)
                    (games.ifEmpty { todayGamesCache }).let { todayGamesCache ->
                        HomeSection(raw.title, contents = todayGamesCache, isEmpty = todayGamesCache.isEmpty())
                    }
                }
                else -> {
                    val items = sanitizeScreenContents(raw.items).take(10)
                    // A rail can be opened when its kind is content, it has more items, or it has
                    // an endpoint. Rails that cannot be opened and have no items are dropped.
                    val canOpen = raw.kind.equals("content", true) || raw.hasMore || !raw.endpoint.isNullOrBlank()
                    if (items.isEmpty() && !canOpen) return@mapNotNull null
                    HomeSection(raw.title, items, categoryKey = key.takeIf { canOpen }, selectedRailKey = key.takeIf { canOpen }, isLoadingMore = canOpen)
                }
            }
        }
        // When every section was dropped, nothing is published and the previous sections stay.
        if (built.isEmpty()) return
        serverHomeSections = built
        _tabs.value = fixedTabs
        _isHomeSections.value = true
        // The featured carousel keeps at most 5 sanitised items.
        _featuredContent.value = sanitizeScreenContents(home.featured).take(5)
        publishServerDrivenSections()
        _isLoading.value = false
        if (serverHomeSectionMeta["today_games"]?.items.isNullOrEmpty()) {
            // A refresh is requested only when the server sent no game items. It passes true when
            // there is no cached game list to show meanwhile.
            scheduleTodayGamesRefresh(todayGamesCache.isEmpty())
        }
        PerformanceTrace.mark("home_v8_ready", startedAt, "source=$source,v=${home.version},architecture=${home.architecture},sections=${built.size},featured=${_featuredContent.value.orEmpty().size}")
    }

    // Marca a republicação da Home a partir do cache salvo
    private var restoringCachedHome = false
    /** Ligado quando a resposta da Home é canônica do painel (sinal explícito ou versão "5.x"). */
    internal var panelCanonicalMode = false

    /** Enquanto uma categoria do menu lateral está pendente, a Home não é republicada. */
    internal var drawerCategoryPending = false

    /** Ligado quando a Home v8 do servidor traz seções; a partir daí as seções da API são publicadas. */
    var serverDrivenMode = false

    /** Restaura o último Início salvo; devolve false quando ainda não existe cache válido. */
    internal suspend fun restoreCachedHome(): Boolean {
        // Without a stored username there is no snapshot to look up.
        val username = ApiClient.getUsername() ?: return false
        val snapshot = withContext(Dispatchers.IO) { loadCachedHomeSnapshot(username) } ?: return false
        // Sanitising runs off the main thread. The apply step then runs back on the caller's
        // context.
        val safeSnapshot = withContext(Dispatchers.Default) { sanitizeCachedHome(snapshot) }
        applyCachedHome(safeSnapshot)
        return true
    }

    private fun applyCachedHome(snapshot: CachedHomeCore) {
        moviesCache = snapshot.movies
        seriesCache = snapshot.series
        animesCache = snapshot.animes
        doramasCache = snapshot.doramas
        repository.seedHomePreview(moviesCache, seriesCache)

        _tabs.value = fixedTabs
        // The flag is true only for the duration of this publish call.
        restoringCachedHome = true
        publishHomeNow(persist = false)
        restoringCachedHome = false

        _isLoading.value = false
    }

    internal suspend fun restoreCachedTaxonomy(username: String) {
        val cachedCategories = withContext(Dispatchers.IO) { loadCachedCategories() }
        // The cached list is filtered on Default. The result replaces categories only when none
        // are loaded.
        val filteredCategories = withContext(Dispatchers.Default) { filterRestoredCategories(cachedCategories) }
        if (categories.isEmpty()) categories = filteredCategories

        // All subcategory rail state is reset, so every rail loads again under the restored
        // taxonomy.
        subcategoryContents.clear()
        loadedSubcategoryKeys.clear()
        failedSubcategoryKeys.clear()
        loadingSubcategoryKeys.clear()
        subcategoryRetryAtMs.clear()
        subcategoryValidatedAtMs.clear()
        ContentRepository.seedCategories(categories)
        repository.seedHomeSubcategoryPreviews(emptyMap())

        // Publishes only when the Home is visible and no drawer category is waiting.
        if (!drawerCategoryPending && selectedTab == 0) {
            publishHomeNow(persist = false)
        }
        PerformanceTrace.event(
            "home_taxonomy_restored",
            "categories=${categories.size},rawRails=0,user=${username.isNotBlank()}"
        )
    }

    /** Aplica a resposta da Home da tela; devolve false quando ela não traz filmes nem séries. */
    private fun applyScreenHome(home: ScreenHomeResponse, homeStartedAt: Long): Boolean {
        // Modo canônico do painel: sinal explícito da resposta ou versão "5.x".
        panelCanonicalMode = home.panelCanonical || home.version?.startsWith("5") == true
        if (home.categories.isNotEmpty()) {
            // Canonical panel responses use the panel snapshot, and all others use the server
            // snapshot.
            if (panelCanonicalMode) applyPanelCategorySnapshot(home.categories) else applyServerCategorySnapshot(home.categories)
        }
        val movies = sanitizeScreenContents(home.movies)
        val series = sanitizeScreenContents(home.series)
        // Returns before touching any cache, so a response with no movies or series keeps the
        // previous Home.
        if (movies.isEmpty() && series.isEmpty()) return false

        moviesCache = movies
        seriesCache = series
        launchesCache = sanitizeScreenContents(home.launches)
        top10Cache = sanitizeScreenContents(home.top10)
        animesCache = sanitizeScreenContents(home.animes)
        doramasCache = sanitizeScreenContents(home.doramas)
        // Duplicate rail keys are removed, keeping their first position.
        homeRailOrder = home.railOrder.distinct()
        // Home canônica lazy: descarta os trilhos de subcategoria carregados antes.
        if (panelCanonicalMode && home.lazyRails) {
            subcategoryContents.clear()
            loadedSubcategoryKeys.clear()
            failedSubcategoryKeys.clear()
            loadingSubcategoryKeys.clear()
            subcategoryRetryAtMs.clear()
            subcategoryValidatedAtMs.clear()
        } else if (home.rails.isNotEmpty()) {
            // Only rails whose category is visible are stored. A rail with no valid items keeps
            // its earlier content.
            val visibleKeys = homeVisibleCategoryKeys(categories)
            val checkedAt = SystemClock.elapsedRealtime()
            home.rails.forEach { (categoryId, rawItems) ->
                if (categoryId in visibleKeys) {
                    val items = sanitizeScreenContents(rawItems).take(10)
                    if (items.isNotEmpty()) {
                        subcategoryContents[categoryId] = items
                        loadedSubcategoryKeys += categoryId
                        failedSubcategoryKeys -= categoryId
                        subcategoryValidatedAtMs[categoryId] = checkedAt
                    }
                }
            }
            // Persisting is scheduled even when no rail was stored.
            scheduleSubcategoryPersist()
        }
        repository.seedHomePreview(moviesCache, seriesCache)
        _tabs.value = fixedTabs
        publishHomeNow(persist = true)

        val fullFeatured = sanitizeScreenContents(home.featured)
        val featuredPool = fullFeatured + launchesCache + top10Cache + moviesCache + seriesCache + animesCache + doramasCache
        // Duplicates by type and id keep their first occurrence. Server featured items therefore
        // take precedence over the same title in launches, top 10 or the other caches.
        val unique = featuredPool.distinctBy { it.type to it.id }
        updateFeatured(unique)
        _isLoading.value = false
        // Unlike the v8 path, the refresh is requested on every successful apply, with false as
        // the argument.
        scheduleTodayGamesRefresh(false)
        PerformanceTrace.mark(
            "home_bootstrap_ready",
            homeStartedAt,
            "v=${home.version}, canonical=$panelCanonicalMode, featured=${fullFeatured.size}, launches=${launchesCache.size}, top10=${top10Cache.size}, movies=${moviesCache.size}, series=${seriesCache.size}, categories=${categories.size}, railOrder=${homeRailOrder.size}"
        )
        return true
    }

}
