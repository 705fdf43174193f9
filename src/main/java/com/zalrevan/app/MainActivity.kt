/*
 * The home shell. fragmentContainer holds the HomeFragment (added once, tag "home"); hubs, sections
 * opened from a hub, drawer categories and the content-request form are added above it on the back
 * stack while the home is hidden, so Back returns to it and onHomeRevealed runs when it shows again.
 * The navigation rail goes to home, search, the drawer, my list and profile; the drawer lists the
 * ten hubs of HubCatalog and the provider's categories grouped by type (the cached taxonomy first,
 * then a fresh list). While the shell is resumed it runs the terms gate and the trial notices.
 */
package com.zalrevan.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrevan.app.adapter.DrawerCategoryAdapter
import com.zalrevan.app.adapter.DrawerGroup
import com.zalrevan.app.adapter.DrawerHubAdapter
import com.zalrevan.app.data.ApiClient
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.DrawerTaxonomyCacheStore
import com.zalrevan.app.data.HubSectionRoutes
import com.zalrevan.app.databinding.ActivityMainBinding
import com.zalrevan.app.model.Category
import com.zalrevan.app.ui.home.HomeFragment
import com.zalrevan.app.ui.hub.ContentHubFragment
import com.zalrevan.app.ui.hub.HubCatalog
import com.zalrevan.app.ui.profile.FavoritesActivity
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.ui.requests.ContentRequestFragment
import com.zalrevan.app.ui.search.SearchActivity
import com.zalrevan.app.ui.sports.FootballAgendaActivity
import com.zalrevan.app.ui.support.TvSupportDialog
import com.zalrevan.app.ui.trial.TrialLifecycle
import com.zalrevan.app.util.CrashDiagnostics
import com.zalrevan.app.util.NavigationFocus
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.TermsGate
import com.zalrevan.app.util.TvActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : TvActivity() {
    private lateinit var binding: ActivityMainBinding
    private val trialLifecycle = TrialLifecycle(this)
    private val drawerCategories = DrawerCategoryAdapter { category ->
        show(HomeFragment.newInstance(category.id, category.name, category.type))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragmentContainer, HomeFragment(), HOME_TAG).commit()
        }
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) home()?.onHomeRevealed()
        }
        NavigationFocus.install(binding.bottomNav)
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    showHome()
                    home()?.focusFromTopNavigation()
                    true
                }
                // The other items open a screen or the drawer and leave Home selected.
                R.id.nav_search -> { openSearchFromHub(); false }
                R.id.nav_menu -> { binding.drawerLayout.openDrawer(GravityCompat.START); false }
                R.id.nav_my_list -> { startActivity(Intent(this, FavoritesActivity::class.java)); false }
                R.id.nav_profile -> { startActivity(Intent(this, ProfileActivity::class.java)); false }
                else -> false
            }
        }
        // Reselecting Home (for example after Back inside a category) also returns to the rails.
        binding.bottomNav.setOnItemReselectedListener { if (it.itemId == R.id.nav_home) showHome() }
        setupDrawer()
        binding.btnSupport.setOnClickListener { TvSupportDialog.show(this, binding.btnSupport) }
        binding.btnContentRequest.setOnClickListener { show(ContentRequestFragment()) }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    binding.drawerLayout.isDrawerOpen(GravityCompat.START) -> binding.drawerLayout.closeDrawer(GravityCompat.START)
                    current()?.let { it is HomeFragment && it.handleInternalCatalogBack() } == true -> Unit
                    supportFragmentManager.backStackEntryCount > 0 -> supportFragmentManager.popBackStack()
                    else -> finish()
                }
            }
        })
        openMenuIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openMenuIfAsked(intent)
    }

    override fun onResume() {
        super.onResume()
        TermsGate.check(this)
        trialLifecycle.resume()
    }

    override fun onPause() {
        trialLifecycle.stop()
        super.onPause()
    }

    /** The home's first rails are drawn: the app runs well again, so crash recovery mode ends. */
    fun onHomeLoaded() = CrashDiagnostics.markRuntimeStable(this)

    /** Moves focus to the selected rail item; false when the rail could not take it. */
    fun focusNavigationRail(): Boolean =
        binding.bottomNav.findViewById<View>(binding.bottomNav.selectedItemId)?.requestFocus() == true

    /** Opens a home card's section on the home fragment's own grid (Back restores the rails). */
    fun openEditorialSectionFromHome(key: String, title: String) {
        showHome()
        home()?.openServerSection(key, title)
    }

    fun openHubFromDrawer(key: String) {
        show(ContentHubFragment.newInstance(key))
    }

    fun openSearchFromHub(hubKey: String? = null) {
        startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_HUB_KEY, hubKey))
    }

    fun reopenNavigationDrawerFromHub() {
        supportFragmentManager.popBackStack()
        binding.drawerLayout.openDrawer(GravityCompat.START)
    }

    /**
     * A hub card opens its "menu:" section in a section fragment; the football card opens the
     * football agenda screen.
     */
    fun openEditorialSectionFromHub(sectionKey: String, title: String) {
        if (sectionKey == FOOTBALL_SECTION_KEY) {
            startActivity(Intent(this, FootballAgendaActivity::class.java))
            return
        }
        show(HomeFragment.newServerSectionInstance(HubSectionRoutes.navigationKey(sectionKey), title))
    }

    fun openHomeFromContentRequest() {
        showHome()
        binding.bottomNav.selectedItemId = R.id.nav_home
    }

    private fun home() = supportFragmentManager.findFragmentByTag(HOME_TAG) as? HomeFragment

    private fun current(): Fragment? = supportFragmentManager.fragments.lastOrNull { it.isVisible }

    private fun showHome() {
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /** Adds fragment above whatever is showing, hiding it, on the back stack. */
    private fun show(fragment: Fragment) {
        binding.drawerLayout.closeDrawer(GravityCompat.START)
        home()?.pauseBackgroundWork()
        supportFragmentManager.beginTransaction().apply {
            current()?.let(::hide)
            add(R.id.fragmentContainer, fragment)
            addToBackStack(null)
        }.commit()
    }

    private fun setupDrawer() {
        val hubs = DrawerHubAdapter { openHubFromDrawer(it.key) }.apply { submitList(HubCatalog.drawerItems) }
        binding.drawerRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.drawerRecyclerView.adapter = ConcatAdapter(hubs, drawerCategories)
        binding.drawerSearchButton.setOnClickListener { openSearchFromHub() }
        binding.drawerCloseButton.setOnClickListener { binding.drawerLayout.closeDrawer(GravityCompat.START) }
        binding.drawerSettingsButton.setOnClickListener { startActivity(Intent(this, ProfileActivity::class.java)) }
        val username = ApiClient.username.orEmpty()
        val cache = DrawerTaxonomyCacheStore(this)
        drawerCategories.setGroups(groups(cache.read(username)))
        lifecycleScope.launch {
            val fresh = runCatching { withContext(Dispatchers.IO) { ContentRepository().getCategories() } }
                .onFailure { PerformanceTrace.error("drawer_categories_failed", it) }
                .getOrDefault(emptyList())
            if (fresh.isEmpty()) return@launch
            withContext(Dispatchers.IO) { cache.write(username, fresh) }
            drawerCategories.setGroups(groups(fresh))
        }
    }

    private fun groups(categories: List<Category>): List<DrawerGroup> =
        DRAWER_TYPES.mapNotNull { (type, title) ->
            categories.filter { it.type == type }.takeIf { it.isNotEmpty() }?.let { DrawerGroup(title, type, it) }
        }

    private fun openMenuIfAsked(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_NAVIGATION_MENU, false) == true) {
            binding.drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private companion object {
        const val HOME_TAG = "home"
        const val EXTRA_OPEN_NAVIGATION_MENU = "open_navigation_menu"
        const val FOOTBALL_SECTION_KEY = "sports-football"
        val DRAWER_TYPES = listOf("live" to "TV ao vivo", "vod" to "Filmes", "series" to "Séries")
    }
}
