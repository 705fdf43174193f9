/*
 * Shows one content hub screen on TV: a top bar with filter, back and search buttons above a
 * two-column grid of action cards, built from the spec that HubCatalog returns for the hub key.
 * Clicks go either to MainActivity callbacks or to FilteredCatalogActivity. The grid's layout
 * manager and TvCardFocus together handle D-pad focus between the bar and the cards. Arguments set
 * by newInstance carry a scroll snapshot and a card position to restore on return, while
 * onSaveInstanceState stores the focused card so a recreated view can refocus it.
 */
package com.zalrevan.app.ui.hub

import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.ui.catalog.FilteredCatalogActivity
import com.zalrevan.app.util.TvCardFocus

class ContentHubFragment : Fragment(R.layout.fragment_content_hub) {

    /**
     * Falls back to an empty string when no arguments or no key were set.
     */
    val hubKey: String get() = arguments?.getString(ARG_HUB_KEY).orEmpty()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the host is not MainActivity or no spec exists for the key, the view stays unwired,
        // with no listeners and no adapter.
        val host = activity as? MainActivity ?: return
        val spec = HubCatalog.spec(hubKey) ?: return

        // — Barra superior: filtro (gêneros/categorias) + portal pai (voltar) + busca —
        val filterBtn = view.findViewById<TextView>(R.id.btnHubFilter)
        // Live and sports hubs hide the filter button; every other key shows it.
        filterBtn.visibility = if (listOf("live", "sports").contains(hubKey)) View.GONE else View.VISIBLE
        filterBtn.setOnClickListener {
            // The hub key picks the catalog playlist and category. For example, "kids" opens
            // playlist "all" with category "animation_family", and keys outside both lists get
            // "all" and null.
            FilteredCatalogActivity.open(
                context = requireContext(),
                title = spec.title,
                type = when (hubKey) {
                    "movies" -> "vod"
                    "series" -> "series"
                    else -> "all"
                },
                section = when (hubKey) {
                    "animes" -> "animes"
                    "dramas" -> "dramas"
                    "kids" -> "animation_family"
                    "religious" -> "religious"
                    "documentaries" -> "documentaries"
                    "doramas" -> "doramas"
                    else -> null
                },
            )
        }
        view.findViewById<ImageButton>(R.id.btnHubBack).setOnClickListener { host.reopenNavigationDrawerFromHub() }
        val search = view.findViewById<ImageButton>(R.id.btnHubTopRight)
        search.contentDescription = "Pesquisar em ${spec.title}"
        search.setOnClickListener {
            // For these three hubs, search runs through the filtered catalog by clicking the
            // filter button instead of the host's search.
            if (listOf("dramas", "documentaries", "religious").contains(hubKey)) {
                view.findViewById<TextView>(R.id.btnHubFilter).performClick()
            } else {
                host.openSearchFromHub(spec.key)
            }
        }
        // '↓' dos botões do topo desce o foco para o card do grid abaixo do botão
        listOf(R.id.btnHubBack, R.id.btnHubTopRight).forEachIndexed { idx, id ->
            view.findViewById<View>(id).setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Index 0 (back) maps to grid position 1 and index 1 (search) to position 2,
                    // the two half-width cards under the wide card at position 0. The
                    // focusPosition result tells whether the key press was handled.
                    TvCardFocus.focusPosition(view.findViewById(R.id.hubRecyclerView), idx + 1)
                } else false
            }
        }

        // — Grid de ações (1 largo + 2 cards por linha) —
        val grid = view.findViewById<RecyclerView>(R.id.hubRecyclerView)
        val layoutManager = GridLayoutManager(grid.context, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Position 0 spans both columns and every later card takes one, so the grid shows
                // one wide card followed by rows of two.
                override fun getSpanSize(position: Int): Int = if (position == 0) 2 else 1
            }
        }
        grid.layoutManager = layoutManager
        TvCardFocus.configure(grid)
        grid.adapter = HubMenuAdapter(spec) { action ->
            host.openEditorialSectionFromHub(action.sectionKey, action.title)
        }
        // Restaura a rolagem ao voltar do catálogo.
        if (savedInstanceState == null) {
            // This runs only when there is no saved instance state, so the scroll snapshot from
            // the arguments is used only on a fresh creation.
            val savedScroll: android.os.Parcelable? = arguments?.getParcelable(ARG_RETURN_SCROLL)
            layoutManager.onRestoreInstanceState(savedScroll)
        }
        grid.itemAnimator = null
        grid.setHasFixedSize(false)

        // Restaura o foco no card salvo (rotação) ou no card de retorno.
        val focusPos = if (savedInstanceState != null) {
            savedInstanceState.getInt(STATE_FOCUSED_ACTION, RecyclerView.NO_POSITION)
        } else {
            arguments?.getInt(ARG_RETURN_FOCUS, RecyclerView.NO_POSITION) ?: RecyclerView.NO_POSITION
        }
        // Only positive positions are restored, so position 0 (the wide card) and NO_POSITION (-1)
        // leave focus as it is.
        if (focusPos > 0) {
            // There are two posts. The first waits for layout so scrollToPosition can act, and the
            // second waits for the scroll's layout pass so the view holder exists. A missing
            // holder leaves focus unchanged.
            grid.post {
                if (!grid.isAttachedToWindow) return@post
                grid.scrollToPosition(focusPos)
                grid.post {
                    val vh = grid.findViewHolderForAdapterPosition(focusPos)
                    vh?.itemView?.requestFocus()
                }
            }
        }
    }

    /**
     * Focuses grid position 1, the first half-width card, with FOCUS_RIGHT as the direction.
     * Returns false when the view no longer exists.
     */
    fun focusFirstAction(): Boolean {
        val grid = view?.findViewById<RecyclerView>(R.id.hubRecyclerView) ?: return false
        return TvCardFocus.focusPosition(grid, 1, View.FOCUS_RIGHT)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        val grid = view?.findViewById<RecyclerView>(R.id.hubRecyclerView)
        if (grid != null) {
            val focused = grid.findFocus()
            if (focused != null) {
                // The focused view may be nested inside a card, so the containing item view is
                // found before its adapter position is read.
                val idx = grid.findContainingItemView(focused)?.let { grid.getChildAdapterPosition(it) }
                if (idx != null) outState.putInt(STATE_FOCUSED_ACTION, idx)
            }
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Solta o [HubMenuAdapter] do RecyclerView antes do destroy da view.
     */
    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.hubRecyclerView)?.adapter = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_HUB_KEY = "hub_key"
        private const val ARG_RETURN_SCROLL = "return_scroll"
        private const val ARG_RETURN_FOCUS = "return_focus"
        private const val STATE_FOCUSED_ACTION = "focused_action"

        /**
         * The scroll snapshot and focus position describe what to restore when returning to the
         * hub. The defaults request no restore, because NO_POSITION fails the positive-position
         * check.
         */
        fun newInstance(hubKey: String, scroll: Parcelable? = null, focusPosition: Int = RecyclerView.NO_POSITION) = ContentHubFragment().apply {
            arguments = bundleOf(ARG_HUB_KEY to hubKey, ARG_RETURN_SCROLL to scroll, ARG_RETURN_FOCUS to focusPosition)
        }
    }
}
