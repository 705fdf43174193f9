/*
 * Shows either the home screen or a catalog grid, and switches between them by changing view
 * visibility, not by swapping fragments. Home rails come from HomeViewModel LiveData and go
 * through CategoryAdapter into rvSections. Catalog pages go through ContentGridAdapter into
 * rvCategoryGrid. isDrawerMode decides which set of observers is wired and which surface is
 * visible. A featured banner rotates on a main-thread Handler; it pauses while the banner has
 * focus and stops in onPause and onDestroyView. Clicks lead to a detail screen, live playback or
 * resume playback, and when a launch does not happen the view model is told to resume core work.
 */
package com.zalrevan.app.ui.home

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.adapter.CategoryAdapter
import com.zalrevan.app.adapter.ContentGridAdapter
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.EpisodeProgressStore
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.SeriesResumeSelection
import com.zalrevan.app.data.WatchProgress
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.databinding.FragmentHomeBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Season
import com.zalrevan.app.model.SectionNavigationTarget
import com.zalrevan.app.model.StreamingHub
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.ui.streaming.StreamingHubActivity
import com.zalrevan.app.ui.trial.PlaybackEntitlement
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.CategoryLabelFormatter
import com.zalrevan.app.util.ClosedChannelGroups
import com.zalrevan.app.util.GlideSafety
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.PlaybackQueueLimiter
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvCardFocus
import com.zalrevan.app.util.TvGridSizing

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * Fragment that owns both the home surface and the catalog surface; the shared view model and
 * flags decide which one is showing.
 */
class HomeFragment : Fragment() {

    /**
     * Scoped to this fragment through viewModels(), so loaded state survives a view being torn
     * down and recreated.
     */
    private val viewModel: HomeViewModel by viewModels()
    private val repository = ContentRepository()
    /**
     * Non-null only between onCreateView and onDestroyView. Coroutines, posted runnables and
     * public entry points check _binding before they touch views.
     */
    internal var _binding: FragmentHomeBinding? = null
    /**
     * Throws if read outside the view lifecycle, so it is only used where a live view is certain.
     */
    private val binding get() = _binding!!

    /**
     * Set in onViewCreated before any click listener can reach playFromSavedProgress, which reads
     * it.
     */
    private lateinit var watchProgressStore: WatchProgressStore
    private lateinit var sectionsAdapter: CategoryAdapter
    private val tabViews = mutableListOf<TextView>()
    private var selectedTabIndex = 0
    /**
     * True while the catalog grid replaces the home rails. Arguments set it, and so do
     * openDrawerCategory, openServerSection and openVirtualHomeCategory. Only
     * handleInternalCatalogBack clears it.
     */
    private var isDrawerMode = false
    internal lateinit var categoryGridAdapter: ContentGridAdapter
    /**
     * Formatted label of the open catalog. It is the fallback toolbar title when no name argument
     * exists.
     */
    private var drawerCategoryName = ""
    /**
     * Timestamps from PerformanceTrace.now(). A categoryOpenedAtMs of 0 means no category
     * navigation has been marked yet, and trackCategoryFirstDraw then logs nothing.
     */
    internal var homeOpenedAtMs = 0L
    internal var categoryOpenedAtMs = 0L
    /**
     * One-shot flags so each first-frame event is logged once per home view or category
     * navigation.
     */
    internal var firstHomeFrameLogged = false
    internal var firstCategoryFrameLogged = false

    // ── Banner ──
    private var featuredList: List<Content> = emptyList()
    /**
     * Index into featuredList. showBanner wraps it into range before every use.
     */
    private var currentBannerIndex = 0
    /**
     * Bound to the main looper, so the rotation runnable updates views on the UI thread.
     */
    private val bannerHandler = Handler(Looper.getMainLooper())
    /**
     * Moves one banner forward each tick. For example, with 3 featured items index 2 becomes (2 +
     * 1) % 3 = 0. It stops silently once the view is gone or the list is empty.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            if (_binding == null || featuredList.isEmpty()) return
            // While something inside the banner holds focus, the tick re-arms itself after 5
            // seconds without moving, so the item the user is looking at stays put.
            if (binding.bannerContainer.hasFocus()) {
                bannerHandler.postDelayed(this, 5000L)
                return
            }
            currentBannerIndex = (currentBannerIndex + 1) % featuredList.size
            showBanner(currentBannerIndex)
            bannerHandler.postDelayed(this, BANNER_INTERVAL_MS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Order matters: setupSections creates both adapters before any observer can deliver data into
     * them, and watchProgressStore must exist before a rail click can resume playback.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        homeOpenedAtMs = PerformanceTrace.now()
        firstHomeFrameLogged = false
        watchProgressStore = WatchProgressStore(requireContext())
        setupSections()
        setupBannerClick()
        setupResponsiveHero()
        // Builds the top card row. The first callback routes a card key: today_games goes to the
        // sports editorial section, the three hub keys go to openHubFromDrawer, and any other key
        // opens an editorial section titled from ApprovedHomeCards.destinations.
        ApprovedHomeCards.populate(
            binding.topDarkCards,
            { key ->
                if (key == "today_games") {
                    (activity as? MainActivity)?.openEditorialSectionFromHome(key, "Esportes")
                } else if (key in listOf("dramas", "documentaries", "religious")) {
                    (activity as? MainActivity)?.openHubFromDrawer(key)
                } else {
                    // orEmpty gives a blank title when the key has no destination, so the label
                    // becomes just the " · Top 10" suffix.
                    val title = ApprovedHomeCards.destinations.firstOrNull { it.sectionKey == key }?.title.orEmpty()
                    (activity as? MainActivity)?.openEditorialSectionFromHome(
                        key,
                        if (key in listOf("dramas", "documentaries", "religious")) title else "$title · Top 10 da semana (TMDB)"
                    )
                }
            },
            {
                // Opens the navigation drawer by clicking the host activity's menu view, when that
                // view exists.
                val drawer = activity?.findViewById<View>(R.id.nav_menu)
                drawer?.performClick()
            },
            {
                // Tries to focus the games rail first. When nothing takes focus, it collapses the
                // app bar and moves to the first card of the home rails.
                val first = HomeGamesRail.focusFirst(binding.topDarkCards)
                if (!first) {
                    binding.homeAppBar.setExpanded(false, true)
                    TvCardFocus.focusFirst(binding.rvSections)
                }
            },
            {
                // Expands the app bar before focusing Play, so the focused button is on screen
                // rather than scrolled away.
                binding.homeAppBar.setExpanded(true, true)
                binding.btnBannerPlay.requestFocus()
            }
        )
        // Gives the games rail a way to hand focus down to the home rails, with the hero
        // collapsed.
        HomeGamesRail.attach(binding.topDarkCards, viewLifecycleOwner) {
            binding.homeAppBar.setExpanded(false, true)
            TvCardFocus.focusFirst(binding.rvSections)
        }
        // Play reuses the container click, which opens the detail screen for the current featured
        // item.
        binding.btnBannerPlay.setOnClickListener { binding.bannerContainer.performClick() }
        // getOrNull makes the button do nothing when no featured list has arrived yet.
        binding.btnBannerDetails.setOnClickListener { featuredList.getOrNull(currentBannerIndex)?.let(::navigateToDetail) }
        binding.btnBannerFavorite.setOnClickListener {
            val item = featuredList.getOrNull(currentBannerIndex) ?: return@setOnClickListener
            // Toggles My List membership, then redraws the banner so the heart glyph and its
            // description match the new state.
            MyListStore(requireContext()).toggle(item)
            showBanner(currentBannerIndex)
        }
        // D-pad down from Play or Details jumps straight to the today_games card. Only the
        // key-down event is consumed, so key-up and other keys keep their default handling.
        listOf(binding.btnBannerPlay, binding.btnBannerDetails).forEach { button ->
            button.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    binding.topDarkCards.findViewWithTag<View>("topdark:today_games")?.requestFocus()
                    true
                } else {
                    false
                }
            }
        }

        binding.tabScrollView.visibility = View.GONE
        val args = arguments
        // Drawer mode needs a name plus either a positive id or a non-blank section key. For
        // example, newInstance(0, "X", null) stays on the home surface.
        if (args != null) {
            val categoryId = args.getInt(ARG_CATEGORY_ID, -1)
            val categoryName = args.getString(ARG_CATEGORY_NAME)
            val sectionKey = args.getString(ARG_SERVER_SECTION_KEY)
            if (categoryName != null && (categoryId > 0 || !sectionKey.isNullOrBlank())) {
                isDrawerMode = true
            }
        }
        // In drawer mode the home surfaces are hidden and only the drawer observers are wired, so
        // featured and section LiveData never reach this view.
        if (isDrawerMode) {
            binding.tabScrollView.visibility = View.GONE
            binding.bannerContainer.visibility = View.GONE
            binding.topDarkCards.visibility = View.GONE
            binding.rvSections.visibility = View.GONE
            binding.rvCategoryGrid.visibility = View.VISIBLE
            showCatalogToolbar()
            setupDrawerObservers()
            val args = requireArguments()
            val categoryId = args.getInt(ARG_CATEGORY_ID, -1)
            val categoryName = args.getString(ARG_CATEGORY_NAME).orEmpty()
            val categoryType = args.getString(ARG_CATEGORY_TYPE)
            val sectionKey = args.getString(ARG_SERVER_SECTION_KEY)
            drawerCategoryName = CategoryLabelFormatter.displayName(categoryName)
            binding.tvCategoryStatus.text = "Carregando $drawerCategoryName..."
            binding.tvCategoryStatus.visibility = View.VISIBLE
            markCategoryNavigationStart()
            // The today-games check must come before the generic section-key branch, because that
            // key is also non-blank. The match ignores case. If no branch applies, nothing loads.
            when {
                !sectionKey.isNullOrBlank() && sectionKey.equals(TODAY_GAMES_SECTION_KEY, true) ->
                    viewModel.loadTodayGamesCategory(drawerCategoryName)
                !sectionKey.isNullOrBlank() ->
                    viewModel.loadServerSection(sectionKey, drawerCategoryName)
                categoryId > 0 ->
                    viewModel.loadDrawerCategory(categoryId, categoryName, categoryType)
            }
        } else {
            // Home mode wires the full observer set. The first home load is skipped while the
            // fragment is hidden.
            setupObservers()
            if (!isHidden) viewModel.initHome()
        }
    }

    private fun setupResponsiveHero() {
        // Lets D-pad focus enter and leave the collapsing app bar. keyboardNavigationCluster only
        // exists from API 26, hence the version check.
        binding.homeAppBar.setTouchscreenBlocksFocus(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.homeAppBar.isKeyboardNavigationCluster = false
        }
        // Hero height is 78% of screen height, clamped to 400–520 dp, then converted to px. For
        // example, 540 dp × 0.78 = 421.2 dp, which at density 2 gives 842 px; 720 dp gives 561.6
        // dp, which is clamped to 520.
        binding.bannerContainer.layoutParams = binding.bannerContainer.layoutParams.apply {
            val screenHeightDp = resources.configuration.screenHeightDp
            height = (screenHeightDp * HERO_HEIGHT_FACTOR)
                .coerceIn(HERO_MIN_HEIGHT_DP, HERO_MAX_HEIGHT_DP)
                .times(resources.displayMetrics.density)
                .toInt()
        }
        // The backdrop shows at full opacity and the foreground poster stays hidden; text fields
        // are shown over the backdrop.
        binding.ivBannerBackdrop.alpha = 1f
        binding.ivBanner.visibility = View.GONE
        binding.tvBannerTitle.visibility = View.VISIBLE
        binding.tvBannerMeta.visibility = View.VISIBLE
        binding.tvBannerEyebrow.visibility = View.VISIBLE
    }

    /**
     * Last tab names rendered; setupTabs compares against it to skip rebuilding identical tabs.
     */
    private var renderedTabs: List<String> = emptyList()

    private fun setupTabs(tabNames: List<String>) {
        if (renderedTabs == tabNames && tabViews.size == tabNames.size) return
        renderedTabs = tabNames.toList()
        binding.tabContainer.removeAllViews()
        tabViews.clear()
        tabNames.forEachIndexed { index, name ->
            val tv = TextView(requireContext()).apply {
                id = View.generateViewId()
                text = name
                isFocusable = true
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.tab_text_size))
                setTextColor(ContextCompat.getColor(requireContext(),
                    if (index == 0) R.color.white else R.color.text_secondary))
                typeface = if (index == 0) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setBackgroundResource(if (index == 0) R.drawable.bg_tab_selected else R.drawable.bg_tab_unselected)
                val px = resources.getDimensionPixelSize(R.dimen.tab_horizontal_padding)
                val pyV = resources.getDimensionPixelSize(R.dimen.tab_vertical_padding)
                setPadding(px, pyV, px, pyV)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = resources.getDimensionPixelSize(R.dimen.tab_spacing) }
                setOnClickListener { onTabSelected(index) }
            }
            tabViews.add(tv)
            binding.tabContainer.addView(tv)
        }
    }

    private fun onTabSelected(index: Int) {
        selectedTabIndex = index
        updateTabAppearance()
        if (index != 0) markCategoryNavigationStart()
        viewModel.selectTab(index)
    }

    private fun updateTabAppearance() {
        val ctx = context ?: return
        tabViews.forEachIndexed { index, tv ->
            val isSelected = index == selectedTabIndex
            tv.setTextColor(ContextCompat.getColor(ctx,
                if (isSelected) R.color.white else R.color.text_secondary))
            tv.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            tv.setBackgroundResource(
                if (isSelected) R.drawable.bg_tab_selected else R.drawable.bg_tab_unselected)
        }
    }

    /**
     * Builds both recycler views once per view. Both always exist, and later code only toggles
     * which one is visible.
     */
    private fun setupSections() {
        TvCardFocus.configure(binding.rvSections)
        TvCardFocus.configure(binding.rvCategoryGrid)
        // Click order matters: saved progress wins first, so an item with progress resumes even if
        // it is live or a game event. Next come game events, then live channels, and everything
        // else opens details.
        sectionsAdapter = CategoryAdapter(
            onContentClick = { content, hasSavedProgress ->
                when {
                    hasSavedProgress -> playFromSavedProgress(content)
                    isTodayGameEvent(content) -> playVirtualLiveEvent(content)
                    content.type == ContentType.LIVE -> playLiveChannel(content)
                    else -> navigateToDetail(content)
                }
            },
            onRemoveContent = { sectionId, content -> viewModel.removeFromPersonalSection(sectionId, content) },
            onSectionSeeAll = { target -> openFullHomeSection(target) },
            onStreamingHubClick = { hub -> openStreamingHub(hub) },
            onSectionVisible = { section -> viewModel.onHomeSectionVisible(section) }
        )
        binding.rvSections.apply {
            // Nested item prefetch is turned off and children are not recycled on detach for the
            // vertical list of rails.
            layoutManager = LinearLayoutManager(requireContext()).apply {
                initialPrefetchItemCount = 0
                recycleChildrenOnDetach = false
            }
            adapter = sectionsAdapter
        }
        // The lambda returns whether focus moved up. It tries the top card row first (today_games
        // when the package name ends in ".tv", otherwise animes), then the banner's Play button,
        // then the activity's home nav item.
        binding.rvSections.setOnExitAbove {
            when {
                binding.topDarkCards.visibility == View.VISIBLE -> {
                    val tag = if (requireContext().packageName.endsWith(".tv")) "today_games" else "animes"
                    binding.topDarkCards
                        .findViewWithTag<View>("topdark:$tag")
                        ?.requestFocus(View.FOCUS_UP) == true
                }
                featuredList.isNotEmpty() && binding.bannerContainer.visibility == View.VISIBLE -> {
                    binding.homeAppBar.setExpanded(true, true)
                    binding.btnBannerPlay.requestFocus(View.FOCUS_UP)
                }
                else -> activity?.findViewById<View>(R.id.nav_home)?.requestFocus(View.FOCUS_UP) == true
            }
        }
        // No change animations, one cached off-screen row, and fixed size, so updating the rails
        // doesn't re-measure the list.
        binding.rvSections.itemAnimator = null
        binding.rvSections.setItemViewCacheSize(1)
        binding.rvSections.setHasFixedSize(true)
        // Every vertical scroll asks the adapter to mark the rails now on screen as visible.
        // Horizontal-only scrolls (dy == 0) are ignored.
        binding.rvSections.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy == 0) return
                requestVisibleHomeRails()
            }
        })

        // Catalog grid mode
        val gridSpanCount = calculateGridSpanCount()

        // Grid clicks follow the rail routing without the saved-progress branch.
        categoryGridAdapter = ContentGridAdapter(
            emptyList(),
            onItemClick = { content -> when {
                isTodayGameEvent(content) -> playVirtualLiveEvent(content)
                content.type == ContentType.LIVE -> playLiveChannel(content)
                else -> navigateToDetail(content)
            } }
        )
        // Prefetches at most two items, and recycles children when the grid is detached.
        val gridLayoutManager = GridLayoutManager(requireContext(), gridSpanCount).apply {
            initialPrefetchItemCount = minOf(gridSpanCount, 2)
            recycleChildrenOnDetach = true
        }
        binding.rvCategoryGrid.layoutManager = gridLayoutManager
        // After each layout, a width change recomputes the column count. An example is the first
        // real layout replacing the screen-width estimate. spanCount is written only when it
        // actually differs.
        binding.rvCategoryGrid.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            val width = right - left
            val oldWidth = oldRight - oldLeft
            // Recompute the columns only when the grid width changed.
            if (width != oldWidth) {
                val nextCount = calculateGridSpanCount()
                if (gridLayoutManager.spanCount != nextCount) {
                    gridLayoutManager.spanCount = nextCount
                }
            }
        }
        binding.rvCategoryGrid.adapter = categoryGridAdapter
        binding.rvCategoryGrid.itemAnimator = null
        binding.rvCategoryGrid.setItemViewCacheSize(minOf(gridSpanCount, 2))
        binding.rvCategoryGrid.setHasFixedSize(true)
        // Infinite scroll: only downward scrolls on a non-empty grid count. The distance uses the
        // span count captured at setup: 5 columns gives max(15, 6) = 15, so with 40 items a page
        // is requested once the last visible position reaches 25.
        binding.rvCategoryGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0 || categoryGridAdapter.itemCount == 0) return
                val lastVisible = gridLayoutManager.findLastVisibleItemPosition()
                val prefetchDistance = maxOf(gridSpanCount * 3, 6)
                if (lastVisible >= categoryGridAdapter.itemCount - prefetchDistance) {
                    viewModel.loadMoreCategoryContent()
                }
            }
        })
    }

    /**
     * Resolves a "see all" target in priority order: server section key, then virtual key, then
     * positive category id. Blank keys count as absent. A server key with a host other than
     * MainActivity does nothing.
     */
    private fun openFullHomeSection(target: SectionNavigationTarget) {
        if (_binding == null) return
        PerformanceTrace.event(
            "home_see_all_click",
            "server=${target.serverSectionKey},virtual=${target.virtualKey},title=${target.title},source=${target.sourceStableKey}"
        )
        val serverSectionKey = target.serverSectionKey?.takeIf { it.isNotBlank() }
        if (serverSectionKey != null) {
            val main = activity as? MainActivity ?: return
            main.openEditorialSectionFromHome(serverSectionKey, target.title)
            PerformanceTrace.event(
                "home_see_all_isolated",
                "key=$serverSectionKey,title=${target.title},source=${target.sourceStableKey}"
            )
            return
        }
        target.virtualKey?.takeIf { it.isNotBlank() }?.let { virtualKey ->
            openVirtualHomeCategory(vk = virtualKey, fallbackTitle = target.title)
            return
        }
        val categoryId = target.categoryId ?: return
        if (categoryId > 0) {
            openDrawerCategory(categoryId, target.title, target.categoryType)
        }
    }

    /**
     * Opens the provider hub through SafeActivityLauncher; does nothing once the fragment is
     * detached from its activity.
     */
    private fun openStreamingHub(hub: StreamingHub) {
        val context = activity ?: return
        val intent = Intent(context, StreamingHubActivity::class.java).apply {
            putExtra("provider_key", hub.providerKey)
            putExtra("provider_title", hub.title)
        }
        SafeActivityLauncher.launch(context, intent, "streaming_hub_open")
        PerformanceTrace.event("streaming_hub_open", "provider=${hub.providerKey},title=${hub.title}")
    }

    /**
     * Switches this fragment into catalog mode in place. It empties the grid and scrolls to the
     * top first, so the previous category's cards never show under the new title. The title comes
     * from the view model, with the target's title as fallback.
     */
    private fun openVirtualHomeCategory(vk: String, fallbackTitle: String) {
        if (_binding == null) return
        val title = viewModel.virtualCategoryTitle(vk) ?: fallbackTitle
        isDrawerMode = true
        drawerCategoryName = title
        binding.tabScrollView.visibility = View.GONE
        binding.bannerContainer.visibility = View.GONE
        binding.topDarkCards.visibility = View.GONE
        binding.rvSections.visibility = View.GONE
        binding.rvCategoryGrid.visibility = View.VISIBLE
        showCatalogToolbar()
        binding.tvCategoryStatus.text = "Carregando $title..."
        binding.tvCategoryStatus.visibility = View.VISIBLE
        binding.rvCategoryGrid.stopScroll()
        categoryGridAdapter.submitList(emptyList())
        (binding.rvCategoryGrid.layoutManager as? GridLayoutManager)
            ?.scrollToPositionWithOffset(0, 0)
        markCategoryNavigationStart()
        // Today games has its own loader. Otherwise the screen API, when enabled, serves the key
        // as a server section, and the local virtual category is used only without it.
        if (vk.equals(TODAY_GAMES_SECTION_KEY, true)) {
            viewModel.loadTodayGamesCategory(title)
        } else if (ScreenApiGateway.enabled) {
            viewModel.loadServerSection(vk, title)
        } else {
            viewModel.loadHomeVirtualCategory(vk)
        }
        PerformanceTrace.event("home_virtual_open", "key=$vk,title=$title")
    }

    /**
     * Only runs on the visible home surface. The first visible position can be NO_POSITION (-1),
     * so it is clamped to 0. An empty list gives last = -1 < first and returns.
     */
    private fun requestVisibleHomeRails() {
        val binding = _binding ?: return
        if (isDrawerMode || isHidden) return
        val manager = binding.rvSections.layoutManager as? LinearLayoutManager ?: return
        val first = maxOf(manager.findFirstVisibleItemPosition(), 0)
        val last = manager.findLastVisibleItemPosition()
        if (last < first) return
        for (index in first..last) {
            sectionsAdapter.requestSectionVisible(index)
        }
    }

    /**
     * Usable width is the grid width, or the screen width before layout, minus padding on both
     * sides. It is floored at 1 so TvGridSizing never receives zero or a negative width.
     */
    private fun calculateGridSpanCount(): Int {
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.content_padding) * 2
        val grid = binding.rvCategoryGrid
        val usableWidth = maxOf((grid.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels) - horizontalMargin, 1)
        return TvGridSizing.columns(
            contentWidthPx = usableWidth,
            horizontalGapPx = 0,
            minimumItemWidthPx = maxOf(resources.getDimensionPixelSize(R.dimen.grid_card_min_width), 1)
        )
    }

    // ── Banner ────────────────────────────────────────────────────────────────

    private fun setupBannerClick() {
        // The container itself never takes focus; its buttons do. Explicit left/right ids keep
        // Play, Details and Favorite linked for D-pad movement.
        val bc = binding.bannerContainer
        bc.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
        bc.isFocusable = false
        bc.strokeWidth = 0
        binding.btnBannerPlay.nextFocusRightId = binding.btnBannerDetails.id
        binding.btnBannerDetails.nextFocusLeftId = binding.btnBannerPlay.id
        binding.btnBannerFavorite.nextFocusLeftId = binding.btnBannerPlay.id
        // Focus on Play or Details pauses rotation and expands the hero. Losing focus asks for a
        // restart, which startBannerAutoScroll skips while the container still holds focus.
        listOf(binding.btnBannerPlay, binding.btnBannerDetails).forEach { button ->
            button.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    stopBannerAutoScroll()
                    binding.homeAppBar.setExpanded(true, true)
                } else {
                    startBannerAutoScroll()
                }
            }
        }
        bc.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                stopBannerAutoScroll()
                binding.homeAppBar.setExpanded(true, true)
            } else {
                startBannerAutoScroll()
            }
        }

        // Swipe left/right to navigate banners
        val swipeThreshold = density() * SWIPE_THRESHOLD_DP
        val velocityThreshold = density() * SWIPE_VELOCITY_DP
        val swipeRecognizer = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown keeps the detector receiving the rest of the gesture.
            // Touching the banner also pauses rotation.
            override fun onDown(e: MotionEvent): Boolean {
                stopBannerAutoScroll()
                return true
            }
            // A fling counts only if it passes both thresholds and moves more sideways than
            // vertically. A leftward swipe (dx < 0) shows the next item, a rightward one the
            // previous.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) return false
                val dx = e2.x - e1.x
                if (abs(dx) < swipeThreshold || abs(velocityX) < velocityThreshold) return false
                if (abs(dx) <= abs(e2.y - e1.y)) return false
                if (dx < 0) showAdjacentBanner(1) else showAdjacentBanner(-1)
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                binding.bannerContainer.performClick()
                return true
            }

            // A mostly horizontal drag stops the parent scroller from stealing the touch stream
            // mid-swipe.
            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float
            ): Boolean {
                val horizontal = abs(distanceX) > abs(distanceY)
                if (horizontal) binding.bannerContainer.parent?.requestDisallowInterceptTouchEvent(true)
                return horizontal
            }
        })
        // Only key-down events act. Right always advances, wrapping at the end. Left on the first
        // item hands focus to the navigation rail instead of wrapping. Up also goes to the rail.
        bc.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> { showAdjacentBanner(1); true }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (currentBannerIndex == 0) {
                        (activity as? MainActivity)?.focusNavigationRail() == true
                    } else {
                        showAdjacentBanner(-1); true
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> binding.topDarkCards
                    .findViewWithTag<View>("topdark:today_games")
                    ?.requestFocus() == true
                KeyEvent.KEYCODE_DPAD_UP -> (activity as? MainActivity)?.focusNavigationRail() == true
                else -> false
            }
        }
        bc.setOnClickListener {
            // Bounds check so a click during a list swap never indexes past the end.
            if (featuredList.isNotEmpty() && currentBannerIndex < featuredList.size) {
                navigateToDetail(featuredList[currentBannerIndex])
            }
        }
        // Every touch goes through the swipe detector. On up or cancel, the parent may intercept
        // again and rotation restarts. The detector's result decides whether the view's own
        // handling runs.
        bc.setOnTouchListener { _, event ->
            val consumed = swipeRecognizer.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL) {
                bc.parent?.requestDisallowInterceptTouchEvent(false)
                startBannerAutoScroll()
            }
            consumed
        }
    }

    private fun showCatalogToolbar() {
        binding.tvCatalogToolbar.visibility = View.VISIBLE
        // The name argument wins over drawerCategoryName when both exist.
        binding.tvCatalogTitle.text = arguments?.getString(ARG_CATEGORY_NAME) ?: drawerCategoryName
        binding.tvCatalogBack.setOnClickListener {
            (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
        binding.tvCatalogSearch.setOnClickListener { (activity as? MainActivity)?.openSearchFromHub() }
        // D-pad down from Back or Search moves to the first grid card. The event is consumed only
        // if focus actually moved.
        listOf(binding.tvCatalogBack, binding.tvCatalogSearch).forEach { button ->
            button.setOnKeyListener { _, keyCode, event ->
                event.action == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                    TvCardFocus.focusPosition(binding.rvCategoryGrid, 0)
            }
        }
    }

    // ── Observers ─────────────────────────────────────────────────────────────

    private fun setupObservers() {
        binding.btnCatalogFilter.setOnClickListener { viewModel.openCatalogFilter(requireContext()) }
        // The isHomeSections flag swaps the visible surface. The filter button appears only while
        // browsing a catalog that the view model says can be filtered.
        viewModel.isHomeSections.observe(viewLifecycleOwner) { isHome ->
            binding.btnCatalogFilter.visibility =
                if (!isHome && viewModel.canFilterCatalog()) View.VISIBLE else View.GONE
            if (isHome) {
                binding.rvSections.visibility = View.VISIBLE
                binding.rvCategoryGrid.visibility = View.GONE
                binding.tvCatalogToolbar.visibility = View.GONE
                binding.bannerContainer.visibility = View.VISIBLE
                binding.topDarkCards.visibility = View.VISIBLE
            } else {
                binding.rvSections.visibility = View.GONE
                binding.rvCategoryGrid.visibility = View.VISIBLE
                showCatalogToolbar()
            }
        }

        // Ignored in drawer mode and for closed channels. The current item is kept across updates
        // by matching its (type, id) pair. For example, if the shown movie moves from index 2 to
        // index 0, the banner stays on it; if it disappears, index 0 is used.
        viewModel.featuredContent.observe(viewLifecycleOwner) { featured ->
            if (isDrawerMode || viewModel.isClosedChannels()) return@observe
            val previous = featuredList.getOrNull(currentBannerIndex)
                ?.let { it.type to it.id }
            featuredList = featured
            currentBannerIndex = previous?.let { key ->
                featured.indexOfFirst { it.type to it.id == key }
                    .takeIf { it >= 0 }
            } ?: 0
            if (featured.isNotEmpty()) {
                binding.bannerContainer.visibility = View.VISIBLE
                binding.topDarkCards.visibility = View.VISIBLE
                showBanner(currentBannerIndex)
                setupDots(featured.size)
                startBannerAutoScroll()
            } else {
                binding.bannerContainer.visibility = View.GONE
                // The top card row stays visible even when there is nothing to feature.
                binding.topDarkCards.visibility = View.VISIBLE
            }
        }

        viewModel.sections.observe(viewLifecycleOwner) { sections ->
            if (viewModel.isClosedChannels()) return@observe
            // The progress bar is hidden only once at least one rail has content. The first-frame
            // event is logged once, at the next pre-draw after content arrives, and the shell is
            // told its home has loaded.
            sectionsAdapter.updateSections(HomePresentation.sections(sections))
            val hasRenderedSections = sections.any { it.contents.isNotEmpty() }
            if (hasRenderedSections) binding.progressBar.visibility = View.GONE
            if (!firstHomeFrameLogged && hasRenderedSections) {
                firstHomeFrameLogged = true
                OneShotPreDrawListener.add(binding.rvSections) {
                    PerformanceTrace.event("home_first_frame")
                    (activity as? MainActivity)?.onHomeLoaded()
                }
            }
        }

        // Each page replaces the grid list. Closed channels then re-render as grouped rails, and
        // the status text is re-evaluated.
        viewModel.categoryContent.observe(viewLifecycleOwner) { contents ->
            categoryGridAdapter.submitList(contents)
            renderClosedChannels(contents)
            trackCategoryFirstDraw(contents)
            renderCategoryStatus()
        }
        viewModel.categoryError.observe(viewLifecycleOwner) { renderCategoryStatus() }
        // Tapping the status text retries only when it is showing an error.
        binding.tvCategoryStatus.setOnClickListener {
            if (viewModel.categoryError.value != null) viewModel.retryCategoryLoad()
        }

        // homeSections is true when not on the home rails. The spinner shows for any catalog load,
        // but on home only until a rail has content, so refreshes don't cover visible rails.
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            val homeSections = viewModel.isHomeSections.value == false
            val hasContent = viewModel.sections.value.orEmpty().any { it.contents.isNotEmpty() }
            binding.progressBar.visibility = if (loading && (homeSections || !hasContent)) View.VISIBLE else View.GONE
            renderCategoryStatus()
            // For closed channels, each load that finishes without error posts a request for the
            // next page, so pages are fetched one after another. The posted block re-checks the
            // binding because the view may be gone by then.
            if (!loading && viewModel.isClosedChannels() && viewModel.categoryError.value == null) {
                binding.rvSections.post {
                    if (_binding != null && viewModel.isClosedChannels()) viewModel.loadMoreCategoryContent()
                }
            }
        }
    }

    /**
     * Drawer-only observer set: the same catalog handling as setupObservers, but the spinner
     * follows the loading flag directly.
     */
    private fun setupDrawerObservers() {
        viewModel.categoryContent.observe(viewLifecycleOwner) { contents ->
            categoryGridAdapter.submitList(contents)
            renderClosedChannels(contents)
            trackCategoryFirstDraw(contents)
            renderCategoryStatus()
        }
        viewModel.categoryError.observe(viewLifecycleOwner) { renderCategoryStatus() }
        binding.tvCategoryStatus.setOnClickListener {
            if (viewModel.categoryError.value != null) viewModel.retryCategoryLoad()
        }
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            renderCategoryStatus()
            if (!loading && viewModel.isClosedChannels() && viewModel.categoryError.value == null) {
                binding.rvSections.post {
                    if (_binding != null && viewModel.isClosedChannels()) viewModel.loadMoreCategoryContent()
                }
            }
        }
    }

    /**
     * Closed channels are shown as grouped rails in rvSections instead of the grid, with the hero
     * and top cards hidden.
     */
    private fun renderClosedChannels(contents: List<Content>) {
        if (!viewModel.isClosedChannels()) return
        binding.rvCategoryGrid.visibility = View.GONE
        binding.rvSections.visibility = View.VISIBLE
        binding.bannerContainer.visibility = View.GONE
        binding.topDarkCards.visibility = View.GONE
        sectionsAdapter.updateSections(ClosedChannelGroups.sections(contents))
    }

    private fun markCategoryNavigationStart() {
        categoryOpenedAtMs = PerformanceTrace.now()
        firstCategoryFrameLogged = false
    }

    private fun trackCategoryFirstDraw(contents: List<Content>) {
        // Logs at most one first draw per navigation mark, and only for non-empty content after a
        // mark exists.
        if (contents.isEmpty() || firstCategoryFrameLogged || categoryOpenedAtMs <= 0L) return
        val grid = _binding?.rvCategoryGrid ?: return
        OneShotPreDrawListener.add(grid) {
            firstCategoryFrameLogged = true
            PerformanceTrace.event("category_first_draw")
        }
    }

    private fun requestCategoryPageIfNeeded() {
        if (viewModel.isHomeSections.value == false &&
            categoryGridAdapter.itemCount == 0 &&
            viewModel.isLoading.value != true &&
            viewModel.categoryError.value == null
        ) {
            viewModel.loadMoreCategoryContent()
        }
    }

    /**
     * The status line shows only while browsing a catalog, not loading, and either failed or
     * empty. It is focusable and clickable only for errors, so D-pad users can reach the retry.
     */
    private fun renderCategoryStatus() {
        val binding = _binding ?: return
        val browsingCategory = viewModel.isHomeSections.value == false
        val error = viewModel.categoryError.value
        val empty = viewModel.categoryContent.value.isNullOrEmpty()
        val visible = browsingCategory && !viewModel.isLoading.value.isTrue && (error != null || empty)
        binding.tvCategoryStatus.visibility = if (visible) View.VISIBLE else View.GONE
        binding.tvCategoryStatus.isFocusable = visible && error != null
        binding.tvCategoryStatus.isClickable = visible && error != null
        if (visible) {
            // The error text replaces the empty-category message when both apply.
            binding.tvCategoryStatus.text = error ?: "Nenhum conteúdo encontrado nesta categoria."
        }
    }

    /**
     * Treats a null LiveData value as false.
     */
    private val Boolean?.isTrue get() = this == true

    // ── Banner Rendering ──────────────────────────────────────────────────────

    private fun showBanner(index: Int) {
        val binding = _binding ?: return
        if (featuredList.isEmpty() || !isAdded) return
        // The double modulo wraps both directions. With 4 items, index -1 becomes ((-1 % 4) + 4) %
        // 4 = 3, and index 5 becomes 1.
        currentBannerIndex = ((index % featuredList.size) + featuredList.size) % featuredList.size
        val item = featuredList[currentBannerIndex]
        binding.bannerContainer.contentDescription =
            "${item.title}. OK para abrir. Esquerda e direita para trocar destaque."

        binding.tvBannerTitle.text = MovieVersions.title(item.title)
        // Only positive numeric ratings show, with one decimal in US format, so "8" becomes "8.0".
        // "0" or non-numeric text is dropped along with its star.
        val rating = item.rating?.toDoubleOrNull()?.takeIf { it > 0 }?.let {
            String.format(Locale.US, "%.1f", it)
        }
        binding.tvBannerEyebrow.text = listOfNotNull(
            item.highlightLabel ?: "EM DESTAQUE",
            rating?.let { "★ $it" }
        ).joinToString("   ")
        // Series items say they show episodes; everything else is labeled as immediate playback.
        // Either way, the button opens details through the container click.
        binding.btnBannerPlay.text =
            if (item.type == ContentType.SERIES) "▶ Ver episódios" else "▶ Assistir agora"
        binding.tvBannerSynopsis.text = item.description.orEmpty()
        binding.tvBannerSynopsis.visibility =
            if (item.description.isNullOrBlank()) View.GONE else View.VISIBLE
        // A fresh MyListStore is read on every render, so the heart reflects toggles made
        // elsewhere.
        val inList = MyListStore(requireContext()).contains(item)
        binding.btnBannerFavorite.text = if (inList) "♥" else "♡"
        binding.btnBannerFavorite.contentDescription =
            if (inList) "Remover da Minha Lista" else "Adicionar à Minha Lista"
        // The year is included only when positive. For example, 2021 and a series give "2021  •
        // Série", and year 0 gives the type alone.
        binding.tvBannerMeta.text = listOfNotNull(
            item.displayYear.takeIf { it > 0 }?.toString(),
            if (item.type == ContentType.SERIES) "Série" else "Filme"
        ).joinToString("  •  ").ifBlank { if (item.type == ContentType.SERIES) "Série" else "Filme" }

        // Uses the banner URL, then the poster URL; blank strings count as missing. Without a URL
        // or a usable request manager, any pending load is cleared and the placeholder is shown.
        val sourceUrl = item.bannerUrl?.takeIf { it.isNotBlank() }
            ?: item.posterUrl?.takeIf { it.isNotBlank() }
        val requestManager = GlideSafety.requestManager(binding.ivBannerBackdrop)
        if (sourceUrl.isNullOrEmpty() || requestManager == null) {
            GlideSafety.clear(binding.ivBannerBackdrop)
            binding.ivBannerBackdrop.setImageResource(R.drawable.placeholder_poster)
        } else requestManager
            .load(ArtworkUrl.hero(sourceUrl))
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .placeholder(R.drawable.placeholder_poster)
            .error(R.drawable.placeholder_poster)
            .dontTransform()
            .dontAnimate()
            .into(binding.ivBannerBackdrop)

        updateDots(currentBannerIndex)
    }

    /**
     * Does nothing with zero or one item. Restarting the timer gives a manually chosen item the
     * full interval.
     */
    private fun showAdjacentBanner(direction: Int) {
        if (featuredList.size <= 1) return
        showBanner(currentBannerIndex + direction)
        startBannerAutoScroll()
    }

    private fun setupDots(count: Int) {
        val binding = _binding ?: return
        val ctx = context ?: return
        binding.dotsContainer.removeAllViews()
        // Old dots are removed first, and a single item gets no dots at all. Each dot is a 38 × 4
        // dp bar; tapping one jumps there and restarts rotation.
        if (count <= 1) return
        val d = resources.displayMetrics.density
        val dotWidth = (38 * d).toInt()
        val dotHeight = (4 * d).toInt()
        val margin = (3 * d).toInt()
        repeat(count) { i ->
            val dot = ImageView(ctx).apply {
                setImageDrawable(ContextCompat.getDrawable(ctx,
                    if (i == 0) R.drawable.indicator_dot_active else R.drawable.indicator_dot_inactive))
                layoutParams = LinearLayout.LayoutParams(dotWidth, dotHeight).apply {
                    marginStart = margin; marginEnd = margin
                }
                setOnClickListener { showBanner(i); startBannerAutoScroll() }
            }
            binding.dotsContainer.addView(dot)
        }
    }

    /**
     * Marks the dot at the selected index active and all others inactive; non-ImageView children
     * are skipped.
     */
    private fun updateDots(selected: Int) {
        val binding = _binding ?: return
        val ctx = context ?: return
        for (i in 0 until binding.dotsContainer.childCount) {
            (binding.dotsContainer.getChildAt(i) as? ImageView)?.setImageDrawable(
                ContextCompat.getDrawable(ctx,
                    if (i == selected) R.drawable.indicator_dot_active
                    else R.drawable.indicator_dot_inactive)
            )
        }
    }

    private fun startBannerAutoScroll() {
        // Removing first means at most one tick is ever pending. Rotation doesn't start with one
        // item or less, or while the banner has focus.
        bannerHandler.removeCallbacks(bannerRunnable)
        if (featuredList.size <= 1) return
        if (_binding?.bannerContainer?.hasFocus() == true) return
        bannerHandler.postDelayed(bannerRunnable, BANNER_INTERVAL_MS)
    }

    private fun stopBannerAutoScroll() {
        bannerHandler.removeCallbacks(bannerRunnable)
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private fun isTodayGameEvent(content: Content): Boolean =
        (content.sourceStreamId ?: 0) > 0 &&
            (content.categoryName == VIRTUAL_TODAY_GAMES_CATEGORY ||
                !content.sportKind.isNullOrBlank() ||
                !content.sportLabel.isNullOrBlank() ||
                !content.homeTeam.isNullOrBlank() ||
                !content.awayTeam.isNullOrBlank())

    /**
     * Returns false when the host isn't an AppCompatActivity. When playback is refused, core work
     * paused by prepareForPlayback is resumed.
     */
    private suspend fun allowCatalogPlayback(): Boolean {
        val activity = activity as? AppCompatActivity ?: return false
        val allowed = PlaybackEntitlement.allowFromCatalog(activity)
        if (!allowed) viewModel.resumeCoreIfNeeded()
        return allowed
    }

    /**
     * Plays a game event as a live stream: the copy uses the source stream id as its id and live
     * as its stream type. Work is paused before the coroutine, which is bound to the view
     * lifecycle and is cancelled with the view.
     */
    private fun playVirtualLiveEvent(event: Content) {
        val streamId = event.sourceStreamId?.takeIf { it > 0 } ?: return
        val playable = event.copy(id = streamId, streamKind = "live")
        viewModel.prepareForPlayback()
        viewLifecycleOwner.lifecycleScope.launch {
            if (!allowCatalogPlayback()) return@launch
            val url = repository.resolvePlaybackFromServer(playable).orEmpty()
            if (url.isNotBlank()) {
                // The player launch is skipped when NavigationGate does not grant the "player"
                // key.
                if (!NavigationGate.tryAcquire("player")) return@launch
                val context = activity ?: return@launch
                val startedAt = PerformanceTrace.now()
                val intent = Intent(context, PlayerActivity::class.java).apply {
                    putExtra("extra_video_url", IntentPayloadLimiter.url(url))
                    putExtra("extra_title", IntentPayloadLimiter.title(event.title))
                    // Click time and URL-resolution time travel with the intent so the player can
                    // report start-up timing.
                    putExtra("extra_click_started_at", startedAt)
                    putExtra("extra_url_resolved_at", PerformanceTrace.now())
                    putExtra("extra_start_position", 0L)
                    putExtra("extra_content_id", streamId)
                    putExtra("extra_content_type", playable.type.name)
                    putExtra("extra_content_title", IntentPayloadLimiter.title(event.title))
                    putExtra("extra_content_description", IntentPayloadLimiter.description(event.description))
                    putExtra("extra_content_poster", IntentPayloadLimiter.url(event.posterUrl))
                    putExtra("extra_content_banner", IntentPayloadLimiter.url(event.bannerUrl))
                    putExtra("extra_content_category", IntentPayloadLimiter.category(event.categoryName))
                }
                val launched = SafeActivityLauncher.launch(context, intent, "home_today_game_player")
                if (!launched) viewModel.resumeCoreIfNeeded()
            } else {
                // When no URL comes back, entitlement is checked again before the toast; if that
                // check refuses, it returns and the toast is not shown.
                if (!allowCatalogPlayback()) return@launch
                Toast.makeText(requireContext(), "Não foi possível iniciar este canal agora.", Toast.LENGTH_SHORT).show()
                viewModel.resumeCoreIfNeeded()
            }
        }
    }

    /**
     * Anything that isn't LIVE goes to the detail screen instead.
     */
    private fun playLiveChannel(content: Content) {
        if (content.type != ContentType.LIVE) {
            navigateToDetail(content)
            return
        }
        // The identity is normalised through the repository before the URL is resolved, so id and
        // titles in the intent refer to the resolved channel.
        val channel = ContentRepository.resolveKnownContentIdentity(content)
        viewModel.prepareForPlayback()
        viewLifecycleOwner.lifecycleScope.launch {
            if (!allowCatalogPlayback()) return@launch
            val url = repository.resolvePlaybackFromServer(channel).orEmpty()
            if (url.isNotBlank()) {
                if (!NavigationGate.tryAcquire("player")) return@launch
                val context = activity ?: return@launch
                val startedAt = PerformanceTrace.now()
                val intent = Intent(context, PlayerActivity::class.java).apply {
                    putExtra("extra_video_url", IntentPayloadLimiter.url(url))
                    putExtra("extra_title", IntentPayloadLimiter.title(channel.title))
                    putExtra("extra_click_started_at", startedAt)
                    putExtra("extra_url_resolved_at", PerformanceTrace.now())
                    putExtra("extra_start_position", 0L)
                    putExtra("extra_content_id", channel.id)
                    putExtra("extra_content_type", channel.type.name)
                    putExtra("extra_content_title", IntentPayloadLimiter.title(channel.title))
                    putExtra("extra_content_description", IntentPayloadLimiter.description(channel.description))
                    putExtra("extra_content_poster", IntentPayloadLimiter.url(channel.posterUrl))
                    putExtra("extra_content_banner", IntentPayloadLimiter.url(channel.bannerUrl))
                    putExtra("extra_content_category", IntentPayloadLimiter.category(channel.categoryName))
                }
                val launched = SafeActivityLauncher.launch(context, intent, "home_live_channel_player")
                if (!launched) viewModel.resumeCoreIfNeeded()
            } else {
                if (!allowCatalogPlayback()) return@launch
                Toast.makeText(requireContext(), "Não foi possível iniciar este canal agora.", Toast.LENGTH_SHORT).show()
                viewModel.resumeCoreIfNeeded()
            }
        }
    }

    /**
     * Acquires the "details" gate first, so repeated clicks can't stack detail screens. With the
     * screen API enabled, no URL is sent and the detail screen receives an empty one.
     */
    private fun navigateToDetail(content: Content) {
        if (!NavigationGate.tryAcquire("details")) return
        val resolved = ContentRepository.resolveKnownContentIdentity(content)
        val startedAt = PerformanceTrace.now()
        viewModel.prepareForDetail()
        // Without the screen API, details receive a locally resolved playback URL.
        val url = if (ScreenApiGateway.enabled) "" else ContentRepository.resolvePlaybackUrl(resolved).orEmpty()
        val resolvedAt = PerformanceTrace.now()
        val context = activity ?: return
        val intent = Intent(context, DetailActivity::class.java).apply {
            putExtra("extra_detail_navigation_started_at", startedAt)
            putExtra("extra_detail_url_resolved_at", resolvedAt)
            putExtra("content_id", resolved.id)
            putExtra("movie_versions",
                Gson().toJson(MovieVersions.compactMembers(resolved)))
            putExtra("content_type", resolved.type.name)
            putExtra("content_title", IntentPayloadLimiter.title(resolved.title))
            putExtra("content_description", IntentPayloadLimiter.description(resolved.description))
            putExtra("content_year", resolved.displayYear)
            putExtra("content_rating", IntentPayloadLimiter.rating(resolved.rating))
            putExtra("content_poster", IntentPayloadLimiter.url(resolved.posterUrl))
            putExtra("content_banner", IntentPayloadLimiter.url(resolved.bannerUrl))
            putExtra("content_video_url", IntentPayloadLimiter.url(url))
            putExtra("content_category_name", IntentPayloadLimiter.category(resolved.categoryName))
            putExtra("content_duration", IntentPayloadLimiter.duration(resolved.duration))
            // -1 is sent when the item has no TMDB id.
            putExtra("content_tmdb_id", resolved.tmdbId ?: -1)
            putExtra("content_added_at", IntentPayloadLimiter.timestamp(resolved.addedAt))
        }
        val launched = SafeActivityLauncher.launch(context, intent, "home_detail_launch")
        // A failed launch undoes the pause started by prepareForDetail.
        if (!launched) viewModel.resumeCoreIfNeeded()
    }

    /**
     * Three paths: server-resolved series resume, server-resolved single items, and local replay
     * of the saved URL. Missing progress always falls back to the detail screen.
     */
    private fun playFromSavedProgress(content: Content) {
        viewModel.prepareForPlayback()
        val progress = watchProgressStore.get(content) ?: return navigateToDetail(content)
        if (ScreenApiGateway.enabled && content.type == ContentType.SERIES) {
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    if (!allowCatalogPlayback()) return@launch
                    // The reconciled item must still be a series; otherwise the original item's
                    // details open.
                    val series = repository.reconcileContentIdentity(content)
                        ?.takeIf { it.type == ContentType.SERIES }
                        ?: return@launch navigateToDetail(content)
                    val seasons = repository.getSeasons(series.id)
                    // Registers the saved progress first; the returned store then gives
                    // SeriesResumeSelection each episode's progress.
                    val index = EpisodeProgressStore(requireContext()).also {
                        it.register(series, seasons, progress)
                    }
                    val episodes = seasons.flatMap { it.episodes }
                    val episode = SeriesResumeSelection.select(
                        episodes = episodes,
                        savedUrl = progress.videoUrl,
                        savedTitle = progress.playbackTitle,
                        progress = EpisodeProgressLookup(index, series)
                    ) ?: return@launch navigateToDetail(series)
                    // Episodes get a fresh URL from the screen API. A blank result falls back to
                    // the series details once entitlement is confirmed again.
                    val url = ScreenApiGateway.play("episode", episode.id)?.url.orEmpty()
                    if (url.isBlank()) {
                        if (!allowCatalogPlayback()) return@launch
                        return@launch navigateToDetail(series)
                    }
                    // Only the chosen episode's URL is replaced. For example, with episodes e1,
                    // e2, e3 and e2 chosen, the queue becomes e1's stored URL, the fresh URL, and
                    // e3's stored URL.
                    val freshUrls = episodes.map { if (it.id == episode.id) url else it.videoUrl.orEmpty() }
                    val freshTitles = episodes.map { it.title }
                    val freshProgress = progress.copy(
                        content = series,
                        videoUrl = url,
                        playbackTitle = episode.title,
                        episodeUrls = freshUrls,
                        episodeTitles = freshTitles,
                        currentEpisodeIndex = episodes.indexOf(episode)
                    )
                    // The chosen episode is registered again as a one-episode season carrying the
                    // fresh URL and updated progress.
                    index.register(series, listOf(episode.copy(videoUrl = url).let { Season(it.season, listOf(it)) }), freshProgress)
                    launchSavedProgress(series, freshProgress, url, true)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    PerformanceTrace.error("home_series_resume_failed", error)
                    if (isAdded && _binding != null) navigateToDetail(content)
                }
            }
            return
        }
        if (ScreenApiGateway.enabled && content.type != ContentType.SERIES) {
            viewLifecycleOwner.lifecycleScope.launch {
                if (!allowCatalogPlayback()) return@launch
                // Plays the version saved in progress (the selected version id, else the saved
                // content id), falling back to the clicked item.
                val selected = MovieVersions.members(content).firstOrNull {
                    it.id == (progress.content.selectedVersionId ?: progress.content.id)
                } ?: content
                val url = repository.resolvePlaybackFromServer(selected).orEmpty()
                if (url.isBlank()) {
                    if (!allowCatalogPlayback()) return@launch
                    navigateToDetail(content)
                } else {
                    launchSavedProgress(content, progress, url, false)
                }
            }
            return
        }
        // Without the screen API, the saved URL is replayed directly; a blank one sends the user
        // to details. An episode queue is added only for series.
        if (progress.videoUrl.isBlank()) return navigateToDetail(content)
        launchSavedProgress(
            content = content,
            progress = progress,
            playbackUrl = progress.videoUrl,
            includeEpisodeQueue = content.type == ContentType.SERIES
        )
    }

    /**
     * Shared player launch for resumed items. It starts at the saved position, and the queue, if
     * any, is compacted by PlaybackQueueLimiter before being put in the intent.
     */
    private fun launchSavedProgress(
        content: Content,
        progress: WatchProgress,
        playbackUrl: String,
        includeEpisodeQueue: Boolean
    ) {
        if (!NavigationGate.tryAcquire("player")) return
        val context = activity ?: return
        val startedAt = PerformanceTrace.now()
        val queue = if (includeEpisodeQueue) PlaybackQueueLimiter.compact(
            progress.episodeUrls,
            progress.episodeTitles,
            progress.currentEpisodeIndex
        ) else null
        val intent = Intent(context, PlayerActivity::class.java).apply {
            putExtra("extra_video_url", IntentPayloadLimiter.url(playbackUrl))
            putExtra("extra_title", IntentPayloadLimiter.title(progress.playbackTitle))
            putExtra("extra_click_started_at", startedAt)
            putExtra("extra_url_resolved_at", PerformanceTrace.now())
            putExtra("extra_start_position", progress.positionMs)
            putExtra("extra_content_id", content.id)
            putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(content)))
            // 0 is sent here when there is no TMDB id.
            putExtra("movie_tmdb", content.tmdbId ?: 0)
            putExtra("movie_selected", progress.content.selectedVersionId ?: progress.content.id)
            putExtra("extra_content_type", content.type.name)
            putExtra("extra_content_title", IntentPayloadLimiter.title(content.title))
            putExtra("extra_content_description", IntentPayloadLimiter.description(content.description))
            putExtra("extra_content_year", content.displayYear)
            putExtra("extra_content_rating", IntentPayloadLimiter.rating(content.rating))
            putExtra("extra_content_poster", IntentPayloadLimiter.url(content.posterUrl))
            putExtra("extra_content_banner", IntentPayloadLimiter.url(content.bannerUrl))
            putExtra("extra_content_category", IntentPayloadLimiter.category(content.categoryName))
            if (queue != null) {
                putExtra("extra_episode_urls", queue.urls.toTypedArray())
                putExtra("extra_episode_titles", queue.titles.toTypedArray())
                putExtra("extra_current_index", queue.currentIndex)
            }
        }
        // The queue extra names are passed to the launcher alongside the intent.
        val launched = SafeActivityLauncher.launch(
            context,
            intent,
            "home_resume_player_launch",
            listOf("extra_episode_urls", "extra_episode_titles", "extra_current_index")
        )
        // The transition animation is suppressed only when the player actually launched.
        if (launched) context.overridePendingTransition(0, 0) else viewModel.resumeCoreIfNeeded()
    }

    /**
     * Public entry that reuses this fragment's grid for a drawer category; ids of 0 or less are
     * ignored. It resets scroll and status and marks the navigation before loading.
     */
    fun openDrawerCategory(categoryId: Int, categoryName: String, categoryType: String?) {
        if (_binding == null || categoryId <= 0) return
        isDrawerMode = true
        drawerCategoryName = CategoryLabelFormatter.displayName(categoryName)
        binding.tabScrollView.visibility = View.GONE
        binding.bannerContainer.visibility = View.GONE
        binding.topDarkCards.visibility = View.GONE
        binding.rvSections.visibility = View.GONE
        binding.rvCategoryGrid.visibility = View.VISIBLE
        showCatalogToolbar()
        binding.tvCategoryStatus.text = "Carregando $drawerCategoryName..."
        binding.tvCategoryStatus.visibility = View.VISIBLE
        binding.rvCategoryGrid.stopScroll()
        (binding.rvCategoryGrid.layoutManager as? GridLayoutManager)
            ?.scrollToPositionWithOffset(0, 0)
        markCategoryNavigationStart()
        viewModel.loadDrawerCategory(
            categoryId = categoryId,
            categoryName = categoryName,
            categoryType = categoryType
        )
        PerformanceTrace.event("catalog_surface_reused", "type=$categoryType,id=$categoryId")
    }

    /**
     * Like openDrawerCategory but for a server section key. It also empties the grid so old cards
     * don't show, and routes the today-games key to its own loader.
     */
    fun openServerSection(sectionKey: String, title: String) {
        if (_binding == null || sectionKey.isBlank()) return
        isDrawerMode = true
        drawerCategoryName = CategoryLabelFormatter.displayName(title)
        binding.tabScrollView.visibility = View.GONE
        binding.bannerContainer.visibility = View.GONE
        binding.topDarkCards.visibility = View.GONE
        binding.rvSections.visibility = View.GONE
        binding.rvCategoryGrid.visibility = View.VISIBLE
        showCatalogToolbar()
        binding.tvCategoryStatus.text = "Carregando $drawerCategoryName..."
        binding.tvCategoryStatus.visibility = View.VISIBLE
        binding.rvCategoryGrid.stopScroll()
        categoryGridAdapter.submitList(emptyList())
        (binding.rvCategoryGrid.layoutManager as? GridLayoutManager)
            ?.scrollToPositionWithOffset(0, 0)
        markCategoryNavigationStart()
        if (sectionKey.equals(TODAY_GAMES_SECTION_KEY, true)) {
            viewModel.loadTodayGamesCategory(drawerCategoryName)
        } else {
            viewModel.loadServerSection(sectionKey, drawerCategoryName)
        }
        PerformanceTrace.event("catalog_server_section_reused", "key=$sectionKey")
    }

    /**
     * Returns false, leaving back to the host, when this fragment was created for a category or
     * section. Otherwise it restores the home rails inside this fragment and reports the back as
     * handled.
     */
    fun handleInternalCatalogBack(): Boolean {
        if (_binding == null || !isDrawerMode) return false
        val args = arguments
        if (args?.getInt(ARG_CATEGORY_ID, -1)?.let { it > 0 } == true) return false
        if (!args?.getString(ARG_SERVER_SECTION_KEY).isNullOrBlank()) return false
        isDrawerMode = false
        drawerCategoryName = ""
        binding.tvCategoryStatus.visibility = View.GONE
        binding.rvCategoryGrid.stopScroll()
        // Selecting tab 0 switches the view model back to the home sections.
        viewModel.selectTab(0)
        binding.rvSections.visibility = View.VISIBLE
        binding.rvCategoryGrid.visibility = View.GONE
        binding.tvCatalogToolbar.visibility = View.GONE
        // The banner comes back only if there are featured items to show.
        if (featuredList.isNotEmpty()) binding.bannerContainer.visibility = View.VISIBLE
        binding.topDarkCards.visibility = View.VISIBLE
        PerformanceTrace.event("home_see_all_back")
        return true
    }

    /**
     * Lets the host pause the view model's background work without reaching into it.
     */
    fun pauseBackgroundWork() {
        viewModel.pauseBackgroundWork()
    }

    /**
     * Logs when the home rails next draw after being revealed; it does nothing in drawer mode or
     * without a view.
     */
    fun onHomeRevealed() {
        if (_binding == null || isDrawerMode) return
        val revealStartedAt = PerformanceTrace.now()
        OneShotPreDrawListener.add(binding.rvSections) {
            PerformanceTrace.event("home_revealed")
        }
    }

    /**
     * Takes focus from the top navigation. In catalog mode it tries the first grid card, then
     * Back. On home it tries Play, then the today_games card, then the first rail with the hero
     * collapsed. It returns whether focus landed.
     */
    fun focusFromTopNavigation(): Boolean {
        val binding = _binding ?: return false
        if (isHidden) return false
        if (isDrawerMode || binding.rvCategoryGrid.isShown) {
            // takeIf yields the grid only when focusing card 0 succeeded, so a failed attempt
            // falls through to the Back button.
            return binding.rvCategoryGrid.takeIf {
                TvCardFocus.focusPosition(it, 0, View.FOCUS_RIGHT)
            } != null || binding.tvCatalogBack.requestFocus()
        }
        if (!binding.rvSections.isShown) return false
        if (featuredList.isNotEmpty() && binding.bannerContainer.visibility == View.VISIBLE) {
            binding.homeAppBar.setExpanded(true, true)
            return binding.btnBannerPlay.requestFocus(View.FOCUS_DOWN)
        }
        if (binding.topDarkCards.visibility == View.VISIBLE) {
            binding.homeAppBar.setExpanded(true, true)
            return binding.topDarkCards
                .findViewWithTag<View>("topdark:today_games")
                ?.requestFocus(View.FOCUS_DOWN) == true
        }
        binding.homeAppBar.setExpanded(false, true)
        return binding.rvSections.focusFirstRow()
    }

    private fun density() = resources.displayMetrics.density

    /**
     * A hidden fragment does no resume work. Otherwise it resumes any open category and core
     * loading, refreshes personal rails and their presentation, and restarts rotation when there
     * are at least two featured items.
     */
    override fun onResume() {
        super.onResume()
        if (isHidden) return
        if (isDrawerMode) viewModel.resumeCategoryIfNeeded()
        viewModel.resumeCoreIfNeeded()
        viewModel.refreshPersonalSections()
        if (::sectionsAdapter.isInitialized) sectionsAdapter.refreshPersonalPresentation()
        if (featuredList.size > 1) startBannerAutoScroll()
    }

    override fun onPause() {
        super.onPause()
        // Stops rotation while paused; onResume restarts it.
        stopBannerAutoScroll()
    }

    override fun onDestroyView() {
        // Pending ticks are removed before the binding is nulled, so no runnable touches a
        // destroyed view. Detaching adapters releases their view holders, and the cleared lists
        // force a full rebuild on the next view.
        stopBannerAutoScroll()
        bannerHandler.removeCallbacksAndMessages(null)
        _binding?.let { bindings ->
            bindings.rvSections.adapter = null
            bindings.rvCategoryGrid.adapter = null
            GlideSafety.clear(bindings.ivBannerBackdrop)
            bindings.dotsContainer.removeAllViews()
        }
        tabViews.clear()
        renderedTabs = emptyList()
        featuredList = emptyList()
        _binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_CATEGORY_ID = "arg_category_id"
        private const val ARG_CATEGORY_NAME = "arg_category_name"
        private const val ARG_CATEGORY_TYPE = "arg_category_type"
        private const val ARG_SERVER_SECTION_KEY = "arg_server_section_key"
        const val RESULT_CATEGORY_ID = "result_category_id"
        const val RESULT_CATEGORY_NAME = "result_category_name"
        const val RESULT_CATEGORY_TYPE = "result_category_type"
        const val RESULT_EMPTY_DRAWER_CATEGORY = "result_empty_drawer_category"
        /**
         * Matched ignoring case against section and virtual keys.
         */
        private const val TODAY_GAMES_SECTION_KEY = "today_games"
        /**
         * Category name that marks a content item as a today-games event in isTodayGameEvent.
         */
        private const val VIRTUAL_TODAY_GAMES_CATEGORY = "ZALREVAN | JOGOS DE HOJE"
        /**
         * Delay between automatic banner changes while the banner is not focused.
         */
        private const val BANNER_INTERVAL_MS = 8000L
        /**
         * Swipe thresholds in dp; setupBannerClick multiplies them by screen density.
         */
        private const val SWIPE_THRESHOLD_DP = 48f
        private const val SWIPE_VELOCITY_DP = 240f
        /**
         * Hero height is this fraction of the screen height, clamped to the min and max below.
         */
        private const val HERO_HEIGHT_FACTOR = 0.78f
        private const val HERO_MIN_HEIGHT_DP = 400f
        private const val HERO_MAX_HEIGHT_DP = 520f

        /**
         * Creates a category instance. It enters drawer mode only when categoryId is positive.
         */
        fun newInstance(categoryId: Int, categoryName: String, categoryType: String?): HomeFragment =
            HomeFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_CATEGORY_ID, categoryId)
                    putString(ARG_CATEGORY_NAME, categoryName)
                    putString(ARG_CATEGORY_TYPE, categoryType)
                }
            }

        /**
         * Creates a server-section instance. A non-blank key with the display name puts it in
         * drawer mode.
         */
        fun newServerSectionInstance(sectionKey: String, displayName: String): HomeFragment =
            HomeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SERVER_SECTION_KEY, sectionKey)
                    putString(ARG_CATEGORY_NAME, displayName)
                }
            }
    }
}
