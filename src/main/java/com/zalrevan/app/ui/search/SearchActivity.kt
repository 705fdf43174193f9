/*
 * Runs the catalog search screen on a TV: typed or spoken queries, type filter chips and the
 * more/retry button all go to SearchViewModel, and the activity only renders the state it observes
 * into a focusable results grid. An optional hub key narrows which content types can be picked and
 * relabels the screen. Paging is driven both by downward scrolling and by the button. Choosing a
 * result sends live channels straight to the player once a URL resolves, and other types to the
 * detail screen. Each launch first passes NavigationGate.tryAcquire and is dropped when that
 * returns false.
 */
package com.zalrevan.app.ui.search

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.OneShotPreDrawListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.databinding.ActivitySearchBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.ui.trial.PlaybackEntitlement
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.SharedNavigation
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCardFocus
import com.zalrevan.app.util.TvGridSizing
import com.google.gson.Gson
import kotlinx.coroutines.launch

class SearchActivity : TvActivity() {
    private lateinit var binding: ActivitySearchBinding
    lateinit var viewModel: SearchViewModel
    private val repository = ContentRepository()
    lateinit var searchAdapter: ContentGridAdapter
    /**
     * Start timestamp of the last query whose first drawn cards were traced; 0 means none yet, and
     * it keeps each query from being marked more than once.
     */
    private var lastDrawnQueryStartedAt = 0L

    // Recebe o texto reconhecido pela busca por voz e devolve o foco ao campo de busca.
    private val voiceSearch = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only the first recognizer hypothesis is used; a missing or empty list changes
            // nothing. Setting the text fires the TextWatcher below, so a spoken phrase runs a
            // search just as typing does.
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.let { spoken ->
                    binding.etSearch.setText(spoken)
                    // Puts the cursor at the end so further typing appends to the spoken text.
                    binding.etSearch.setSelection(spoken.length)
                }
        }
        // Runs for cancelled or failed recognition too, so focus always returns to the text field.
        binding.etSearch.requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SharedNavigation.attach(this, R.id.nav_search)

        // The ViewModel survives configuration changes; the bundle read below also restores the
        // chosen filter when the activity is recreated from saved state.
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        // When no scope resolves, a null key is passed on and the labels and chips below keep
        // their defaults.
        val hubScope = HubSearchScope.fromKey(intent.getStringExtra(EXTRA_HUB_KEY))
        viewModel.setHubScope(hubScope?.key)

        if (savedInstanceState != null) {
            // Restored by enum name; a null or unknown saved name leaves the ViewModel's current
            // filter untouched.
            savedInstanceState.getString(STATE_TYPE_FILTER)?.let { savedType ->
                ContentType.values().firstOrNull { it.name == savedType }?.let(viewModel::setTypeFilter)
            }
        }

        hubScope?.let { scope ->
            binding.tvSearchTitle.text = "Buscar em ${scope.label}"
            binding.tvSearchTitle.textSize = 20f
            binding.tvSearchTitle.maxLines = 2
            binding.searchInputLayout.hint = "Pesquisar em ${scope.label}"
            binding.btnSearchBack.contentDescription = "Voltar para ${scope.label}"
            binding.chipSearchAll.text = "Todos em ${scope.label}"
            binding.chipSearchMovies.visibility = if (ContentType.MOVIE in scope.allowedTypes) View.VISIBLE else View.GONE
            binding.chipSearchSeries.visibility = if (ContentType.SERIES in scope.allowedTypes) View.VISIBLE else View.GONE
            binding.chipSearchLive.visibility = if (ContentType.LIVE in scope.allowedTypes) View.VISIBLE else View.GONE
            // With a single allowed type there is nothing to choose, so the whole chip row is
            // hidden.
            binding.searchFilterScroll.visibility = if (scope.allowedTypes.size == 1) View.GONE else View.VISIBLE
        }

        searchAdapter = ContentGridAdapter(emptyList()) { content ->
            openContent(content)
        }
        // Saved scroll position is applied only once the adapter holds items, so restoring before
        // results arrive does not waste it.
        searchAdapter.stateRestorationPolicy =
            RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
        // Computed before the first layout, when the grid width is still 0, so this value comes
        // from the screen-width estimate in calculateSpanCount.
        val defaultSpanCount = calculateSpanCount()
        TvCardFocus.configure(binding.rvSearchResults)
        binding.rvSearchResults.layoutManager = GridLayoutManager(this, defaultSpanCount).apply {
            // Prefetches exactly one row when the grid first appears.
            initialPrefetchItemCount = defaultSpanCount
            recycleChildrenOnDetach = true
        }
        // Only width changes matter; once the grid is measured its real width replaces the
        // estimate and the column count is updated only if it differs.
        binding.rvSearchResults.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left == oldRight - oldLeft) return@addOnLayoutChangeListener
            val manager = binding.rvSearchResults.layoutManager as? GridLayoutManager ?: return@addOnLayoutChangeListener
            val spanCount = calculateSpanCount()
            if (manager.spanCount != spanCount) {
                manager.spanCount = spanCount
            }
        }
        binding.rvSearchResults.adapter = searchAdapter
        // Without an item animator, each submitted list appears without change animations.
        binding.rvSearchResults.itemAnimator = null
        binding.rvSearchResults.setHasFixedSize(true)
        binding.rvSearchResults.setItemViewCacheSize(defaultSpanCount)
        binding.rvSearchResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls check whether the next page is needed.
                if (dy > 0) requestNextPageIfNeeded()
            }
        })

        binding.btnSearchBack.setOnClickListener {
            finish()
        }
        binding.btnVoiceSearch.setOnClickListener {
            try {
                val voiceIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")
                    putExtra(RecognizerIntent.EXTRA_PROMPT, "O que você quer assistir?")
                }
                // launch throws ActivityNotFoundException when the device has no speech
                // recognizer, handled below by a toast and returning focus to the field.
                voiceSearch.launch(voiceIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "Busca por voz indisponível. Use o teclado na tela.", Toast.LENGTH_LONG).show()
                binding.etSearch.requestFocus()
            }
        }
        binding.btnSearchMore.setOnClickListener {
            val state = viewModel.state.value
            // One button serves two roles: retry when the last load can be retried, otherwise
            // fetch the next page.
            if (state?.canRetry == true) viewModel.retry() else viewModel.loadMoreResults()
        }

        binding.chipSearchAll.setOnClickListener { viewModel.setTypeFilter(null) }
        binding.chipSearchMovies.setOnClickListener { viewModel.setTypeFilter(ContentType.MOVIE) }
        binding.chipSearchSeries.setOnClickListener { viewModel.setTypeFilter(ContentType.SERIES) }
        binding.chipSearchLive.setOnClickListener { viewModel.setTypeFilter(ContentType.LIVE) }
        // D-pad right from any chip jumps to the first result card, but only when results exist
        // and the grid is shown; otherwise the event is not consumed and default focus movement
        // applies.
        listOf(binding.chipSearchAll, binding.chipSearchMovies, binding.chipSearchSeries, binding.chipSearchLive).forEach { chip ->
            chip.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN && searchAdapter.itemCount > 0 && binding.rvSearchResults.isShown) {
                    TvCardFocus.focusFirst(binding.rvSearchResults)
                    true
                } else false
            }
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit, including text set from voice, sends the full current text; an empty
                // field sends an empty query.
                viewModel.search(s?.toString() ?: "")
            }
        })
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Submitting from the keyboard resends the current text even if it was already
                // searched.
                viewModel.search(binding.etSearch.text?.toString() ?: "")
                // Dispensa o teclado ao submeter a busca.
                getSystemService(Context.INPUT_METHOD_SERVICE)
                    ?.let { it as? InputMethodManager }
                    ?.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
                // Leva o foco ao primeiro resultado ou, sem resultados, tira o foco do campo de texto.
                if (searchAdapter.itemCount > 0) TvCardFocus.focusFirst(binding.rvSearchResults)
                else binding.etSearch.clearFocus()
                true
            } else false
        }

        viewModel.state.observe(this) { state ->
            binding.progressSearch.visibility = if (state.loading) View.VISIBLE else View.GONE
            binding.tvSearchStatus.text = state.message
            binding.tvSearchStatus.visibility = View.VISIBLE
            binding.rvSearchResults.visibility = if (state.results.isEmpty()) View.GONE else View.VISIBLE
            // Hidden while loading; shown when there are more pages or a retry is possible, with
            // the label chosen to match.
            binding.btnSearchMore.visibility = if (!state.loading && (state.hasMore || state.canRetry)) View.VISIBLE else View.GONE
            binding.btnSearchMore.text = if (state.canRetry) "Tentar novamente" else "Carregar mais resultados"
            when (state.selectedType) {
                // A chip is checked only when it is not already checked, so state updates do not
                // set a chip that is already selected again.
                null -> if (!binding.chipSearchAll.isChecked) binding.chipSearchAll.isChecked = true
                ContentType.MOVIE -> if (!binding.chipSearchMovies.isChecked) binding.chipSearchMovies.isChecked = true
                ContentType.SERIES -> if (!binding.chipSearchSeries.isChecked) binding.chipSearchSeries.isChecked = true
                ContentType.LIVE -> if (!binding.chipSearchLive.isChecked) binding.chipSearchLive.isChecked = true
                else -> {}
            }
            // The callback runs after the new list has been applied to the adapter.
            searchAdapter.submitList(state.results) {
                if (state.results.isNotEmpty() && state.queryStartedAt > 0L && lastDrawnQueryStartedAt != state.queryStartedAt) {
                    // Traces the first draw once per query: waits for the next pre-draw, then
                    // rechecks that the activity is alive, the query is still current and it was
                    // not already marked. E.g. a query started at 1000 marks on its first page;
                    // its second page, still at 1000, is skipped because lastDrawnQueryStartedAt
                    // already equals 1000.
                    OneShotPreDrawListener.add(binding.rvSearchResults) {
                        if (isDestroyed || isFinishing) return@add
                        val latestState = viewModel.state.value ?: return@add
                        if (latestState.queryStartedAt != state.queryStartedAt) return@add
                        if (searchAdapter.itemCount > 0 && lastDrawnQueryStartedAt != state.queryStartedAt) {
                            lastDrawnQueryStartedAt = state.queryStartedAt
                            PerformanceTrace.mark("search_first_cards_drawn", state.queryStartedAt, "cards=${searchAdapter.itemCount}")
                        }
                    }
                }
            }
        }

        binding.etSearch.requestFocus()
        // Posting defers the keyboard request until the field is attached; any failure is only
        // logged so the screen still opens.
        binding.etSearch.post {
            if (!isFinishing && !isDestroyed) {
                try {
                    getSystemService(Context.INPUT_METHOD_SERVICE)
                        ?.let { it as? InputMethodManager }
                        ?.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
                } catch (e: Exception) {
                    PerformanceTrace.error("search_keyboard_open_failed", e)
                }
            }
        }
    }

    /**
     * Loads more when the last visible card is within three rows of the end. E.g. with 5 columns
     * and 40 items, the threshold is 40 - 15 = 25, so scrolling to index 25 or later requests a
     * page.
     */
    private fun requestNextPageIfNeeded() {
        val manager = binding.rvSearchResults.layoutManager as? GridLayoutManager ?: return
        if (searchAdapter.itemCount <= 0) return
        val lastVisible = manager.findLastVisibleItemPosition()
        if (lastVisible >= searchAdapter.itemCount - (manager.spanCount * 3)) {
            viewModel.loadMoreResults()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::viewModel.isInitialized) {
            // Runs on every return to the foreground, asking the ViewModel to drop results it
            // already knows are stale.
            viewModel.discardKnownStaleResults()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The "all" filter saves null, which restores as no filter change.
        outState.putString(STATE_TYPE_FILTER, viewModel.state.value?.selectedType?.name)
        super.onSaveInstanceState(outState)
    }

    private fun calculateSpanCount(): Int {
        // Safe padding applies to both sides, hence doubled.
        val horizontalPaddingPx = resources.getDimensionPixelSize(R.dimen.tv_safe_horizontal) * 2
        val measuredWidth = binding.rvSearchResults.width
        val availableWidth = if (measuredWidth > 0) {
            measuredWidth
        } else {
            ((resources.displayMetrics.widthPixels - horizontalPaddingPx) * 0.68f).toInt()
        }
        // The column count comes from the available width and the minimum card width dimension.
        return TvGridSizing.columns(
            availableWidth,
            0,
            resources.getDimensionPixelSize(R.dimen.grid_card_min_width)
        )
    }

    private fun openContent(content: Content) {
        // Live channels skip the detail screen and go straight to playback.
        if (content.type == ContentType.LIVE) {
            playLiveChannel(content)
        } else {
            openDetails(content)
        }
    }

    private fun playLiveChannel(content: Content) {
        // The identity is resolved before the coroutine, so the player receives the resolved
        // item's id, title and images.
        val playableContent = ContentRepository.resolveKnownContentIdentity(content)
        lifecycleScope.launch {
            // Entitlement is checked before the network call; it is checked again below so the
            // failure toast appears only when playback would have been allowed.
            if (!PlaybackEntitlement.allowFromCatalog(this@SearchActivity)) return@launch
            val url = repository.resolvePlaybackFromServer(playableContent).orEmpty()
            if (url.isBlank()) {
                if (PlaybackEntitlement.allowFromCatalog(this@SearchActivity)) {
                    Toast.makeText(this@SearchActivity, "Não foi possível iniciar este canal agora.", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            // The gate is taken only after a URL is found, so a failed resolution never holds it.
            if (!NavigationGate.tryAcquire("player")) return@launch
            val navigationClickedAt = PerformanceTrace.now()
            val intent = Intent(this@SearchActivity, PlayerActivity::class.java).apply {
                // Every text and URL extra goes through IntentPayloadLimiter to bound the intent
                // size.
                putExtra("extra_video_url", IntentPayloadLimiter.url(url))
                putExtra("extra_title", IntentPayloadLimiter.title(playableContent.title))
                putExtra("extra_click_started_at", navigationClickedAt)
                putExtra("extra_url_resolved_at", PerformanceTrace.now())
                // Live channels always start from position 0.
                putExtra("extra_start_position", 0L)
                putExtra("extra_content_id", playableContent.id)
                putExtra("extra_content_type", playableContent.type.name)
                putExtra("extra_content_title", IntentPayloadLimiter.title(playableContent.title))
                putExtra("extra_content_description", IntentPayloadLimiter.description(playableContent.description))
                putExtra("extra_content_poster", IntentPayloadLimiter.url(playableContent.posterUrl))
                putExtra("extra_content_banner", IntentPayloadLimiter.url(playableContent.bannerUrl))
                putExtra("extra_content_category", IntentPayloadLimiter.category(playableContent.categoryName))
            }
            SafeActivityLauncher.launch(this@SearchActivity, intent, "search_live_channel_player")
        }
    }

    private fun openDetails(content: Content) {
        // The gate is checked before any work, so a rejected click does nothing at all.
        if (!NavigationGate.tryAcquire("details")) return
        val playableContent = ContentRepository.resolveKnownContentIdentity(content)
        val navigationClickedAt = PerformanceTrace.now()
        // Paired with resumeAfterDetailFailure below: the ViewModel is told before launch and told
        // again if the launch fails.
        viewModel.prepareForDetail()
        val intent = Intent(this, DetailActivity::class.java).apply {
            putExtra("extra_detail_navigation_started_at", navigationClickedAt)
            putExtra("extra_detail_url_resolved_at", PerformanceTrace.now())
            putExtra("content_id", playableContent.id)
            // Versions of the movie are passed as a JSON string of their compact form.
            putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(playableContent)))
            putExtra("content_type", playableContent.type.name)
            putExtra("content_title", IntentPayloadLimiter.title(playableContent.title))
            putExtra("content_description", IntentPayloadLimiter.description(playableContent.description))
            putExtra("content_year", playableContent.displayYear)
            putExtra("content_rating", IntentPayloadLimiter.rating(playableContent.rating))
            putExtra("content_poster", IntentPayloadLimiter.url(playableContent.posterUrl))
            putExtra("content_banner", IntentPayloadLimiter.url(playableContent.bannerUrl))
            // With ScreenApiGateway enabled no URL is passed and the extra is empty; otherwise it
            // is resolved locally, also falling back to empty.
            val lightweightUrl = if (ScreenApiGateway.enabled) "" else {
                ContentRepository.resolvePlaybackUrl(playableContent).orEmpty()
            }
            putExtra("content_video_url", IntentPayloadLimiter.url(lightweightUrl))
            putExtra("content_category_name", IntentPayloadLimiter.category(playableContent.categoryName))
            putExtra("content_duration", IntentPayloadLimiter.duration(playableContent.duration))
            // -1 marks an item without a TMDB id.
            putExtra("content_tmdb_id", playableContent.tmdbId ?: -1)
        }
        if (!SafeActivityLauncher.launch(this, intent, "search_detail_launch")) viewModel.resumeAfterDetailFailure()
    }

    companion object {
        /**
         * Callers put a hub key under this name to open a scoped search.
         */
        const val EXTRA_HUB_KEY = "search_hub_key"
        private const val STATE_TYPE_FILTER = "search_type_filter"
    }
}
