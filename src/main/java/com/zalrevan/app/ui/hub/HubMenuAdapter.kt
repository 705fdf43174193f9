/*
 * Builds a TV hub screen as a RecyclerView list: adapter position 0 is a header showing the hub's
 * hero art, title and subtitle, and every later position is a card for spec.actions[position - 1].
 * Clicking a card passes its bound HubAction to onAction. The D-pad key listener treats the cards
 * as a two-column grid. It hands focus to the top buttons, to the activity's navigation rail, or
 * to other cards through TvCardFocus. The focus, touch and bind handlers share the holder's
 * baseAccent so that focused and unfocused stroke colours match.
 */
package com.zalrevan.app.ui.hub

import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.util.TvCardFocus

class HubMenuAdapter(
    private val spec: HubSpec,
    private val onAction: (HubAction) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init { setHasStableIds(true) }

    /**
     * The extra item is the header, so an empty action list still shows one row.
     */
    override fun getItemCount(): Int = spec.actions.size + 1

    override fun getItemId(position: Int): Long {
        // Action ids come from sectionKey.hashCode(), which always fits in the Int range, while
        // HEADER_ID lies below Int.MIN_VALUE, so the header never shares an id with a card; two
        // actions with the same sectionKey do share one.
        return if (position == 0) HEADER_ID else spec.actions[position - 1].sectionKey.hashCode().toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_ACTION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.item_hub_header, parent, false))
        } else {
            ActionViewHolder(inflater.inflate(R.layout.item_hub_category, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is ActionViewHolder -> holder.bind(spec.actions[position - 1])
        }
    }

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val hero = itemView.findViewById<MenuArtworkView>(R.id.ivHubHero)
        private val title = itemView.findViewById<TextView>(R.id.tvHubTitle)
        private val subtitle = itemView.findViewById<TextView>(R.id.tvHubSubtitle)
        private val accent = itemView.findViewById<View>(R.id.hubTitleAccent)

        fun bind() {
            val art = MenuArtwork.hero(spec.key)
            // Prefer the hero from MenuArtwork for this hub key and fall back to the spec's
            // drawable resource.
            if (art != null) hero.show(art) else hero.showResource(spec.heroDrawable)
            title.setText(spec.title)
            subtitle.setText(spec.subtitle)
            accent.setBackgroundColor(Color.parseColor(HUB_ACCENT))
        }
    }

    private inner class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card = itemView.findViewById<MaterialCardView>(R.id.hubCard)
        private val art = itemView.findViewById<MenuArtworkView>(R.id.ivHubCardArt)
        private val icon = itemView.findViewById<MenuArtworkView>(R.id.ivHubCardIcon)
        private val title = itemView.findViewById<TextView>(R.id.tvHubCardTitle)
        private val subtitle = itemView.findViewById<TextView>(R.id.tvHubCardSubtitle)
        private val accent = itemView.findViewById<View>(R.id.hubCardAccent)
        /**
         * Kept so the click listener, set once in init, always fires for whatever action this
         * recycled holder currently shows.
         */
        private var boundAction: HubAction? = null
        private var baseAccent: Int = Color.WHITE

        init {
            card.setOnClickListener { boundAction?.let(onAction) }
            // Blocking descendant focus keeps D-pad focus on the card itself, so the key listener
            // below receives the events.
            card.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // D-pad navigation over a two-column grid; adapter position 0 is the header.
            card.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val recycler = card.parent as? RecyclerView ?: return@setOnKeyListener false
                val pos = bindingAdapterPosition
                // Positions below 1 are the header or an unbound holder, so the event is passed
                // on.
                if (pos < 1) return@setOnKeyListener false

                fun findTopButton(): View? {
                    val root = recycler.rootView
                    // Odd positions are the left column, so they go up to the back button; even
                    // positions go up to the top-right button.
                    val id = if (pos % 2 == 1) R.id.btnHubBack else R.id.btnHubTopRight
                    return root.findViewById(id)
                }

                fun activityOrNull(): MainActivity? {
                    var ctx: Context? = card.context
                    // Unwraps ContextWrapper layers until the MainActivity is found, or stops with
                    // null when a base context is not a wrapper.
                    while (ctx != null) {
                        if (ctx is MainActivity) return ctx
                        ctx = (ctx as? ContextWrapper)?.baseContext
                    }
                    return null
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (pos <= 2) {
                            return@setOnKeyListener findTopButton()?.requestFocus() == true
                        }
                        return@setOnKeyListener TvCardFocus.focusPosition(recycler, pos - 2, View.FOCUS_UP)
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val row = (pos - 1) / 2
                        // For example, with 5 actions itemCount is 6, so lastRow is 2; from pos 4
                        // (row 1) nextPos is min(6, 5) = 5, the lone card on the last row.
                        val lastRow = (itemCount - 2) / 2
                        if (row < lastRow) {
                            val nextPos = minOf(pos + 2, itemCount - 1)
                            return@setOnKeyListener TvCardFocus.focusPosition(recycler, nextPos)
                        }
                        // On the last row the card refocuses itself and consumes the key, so focus
                        // does not leave the grid.
                        return@setOnKeyListener TvCardFocus.focusPosition(recycler, pos)
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        val col = (pos - 1) % 2
                        // The left column hands focus to the navigation rail; the key is consumed
                        // only when that request succeeds.
                        if (col == 0) return@setOnKeyListener activityOrNull()?.focusNavigationRail() == true
                        return@setOnKeyListener TvCardFocus.focusPosition(recycler, pos - 1, View.FOCUS_LEFT)
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val col = (pos - 1) % 2
                        if (col == 0 && pos + 1 < itemCount) {
                            return@setOnKeyListener TvCardFocus.focusPosition(recycler, pos + 1, View.FOCUS_RIGHT)
                        }
                        // The right column, or a left card with no neighbour, consumes the key so
                        // focus stays inside the grid.
                        return@setOnKeyListener true
                    }
                }
                false
            }
            card.rippleColor = ColorStateList.valueOf(Color.TRANSPARENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) card.setDefaultFocusHighlightEnabled(false)
            card.setOnFocusChangeListener { _, hasFocus ->
                card.animate().cancel()
                card.scaleX = 1f
                card.scaleY = 1f
                card.strokeWidth = dp(if (hasFocus) 2.5f else 1f)
                card.strokeColor = if (hasFocus) lighten(baseAccent) else withAlpha(baseAccent, 130)
            }
            card.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> card.animate().scaleX(0.985f).scaleY(0.985f).setDuration(70).start()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> card.animate().scaleX(1f).scaleY(1f).setDuration(110).start()
                }
                // Returning false lets the normal click handling run after the scale animation
                // starts.
                false
            }
        }

        fun bind(action: HubAction) {
            boundAction = action
            // Every card uses the same fixed accent, whatever the action.
            baseAccent = Color.parseColor("#93809F")
            title.setText(action.title)
            subtitle.setText(action.subtitle)
            icon.visibility = View.GONE
            val scene = TvHubArtwork.scene(spec.key, action.sectionKey)
            // Art lookup order: the TvHubArtwork scene, then the MenuArtwork row art, then the
            // action's drawable resource.
            val art = scene ?: MenuArtwork.row(spec.key, action.sectionKey, false)
            if (art != null) this.art.show(art) else this.art.showResource(action.artRes)
            accent.visibility = View.GONE
            // Sets the stroke from the current focus state, because a recycled holder may be bound
            // while it already has focus.
            card.strokeWidth = dp(if (card.hasFocus()) 2.5f else 1f)
            card.strokeColor = if (card.hasFocus()) lighten(baseAccent) else withAlpha(baseAccent, 130)
            card.contentDescription = "${action.title}. ${action.subtitle}"
        }

        /**
         * Clamped to at least 1 pixel so a thin stroke never rounds down to nothing on low-density
         * screens.
         */
        private fun dp(value: Float): Int = (value * itemView.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }

    private fun withAlpha(color: Int, alpha: Int): Int {
        // Keeps the RGB of color and replaces its alpha, clamped to 0..255; 130 gives roughly half
        // opacity.
        return Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))
    }

    private fun lighten(color: Int): Int {
        // Adds 45 to each channel and caps it at 255; for example, #93809F becomes #C0ADCC.
        return Color.rgb(
            (Color.red(color) + 45).coerceAtMost(255),
            (Color.green(color) + 45).coerceAtMost(255),
            (Color.blue(color) + 45).coerceAtMost(255)
        )
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ACTION = 1
        private const val HEADER_ID = Long.MIN_VALUE + 2026
        private const val HUB_ACCENT = "#A58AC5"
    }
}
