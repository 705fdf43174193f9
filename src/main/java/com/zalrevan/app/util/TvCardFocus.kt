/*
 * Drives D-pad focus between card views placed directly in RecyclerViews. install gives each card
 * a key listener that passes arrow keys to move. move asks TvCardNavigation for a target adapter
 * position. It then focuses the bound view at once, or starts a PendingMove that parks focus on
 * the list, scrolls, and focuses the card after layout. configure must run on each list that hosts
 * cards, and connectEpisodes registers exit handlers for keys that leave a list vertically. Both
 * maps hold their lists weakly, so lists that are collected drop their entries.
 */
package com.zalrevan.app.util

import android.content.ContextWrapper
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object TvCardFocus {
    /**
     * Holds at most one move per list: start replaces any earlier move, and cancel removes the
     * entry only while it is still the current one.
     */
    private val pendingMoves = WeakHashMap<RecyclerView, PendingMove>()
    /**
     * A handler returns true when it has consumed a key that leaves its list upward or downward.
     */
    private val verticalExits = WeakHashMap<RecyclerView, (keyCode: Int) -> Boolean>()

    fun connectEpisodes(episodes: RecyclerView, recommendations: RecyclerView, seasonSelector: View) {
        configure(episodes)
        configure(recommendations)
        val episodeReference = WeakReference(episodes)
        val recommendationReference = WeakReference(recommendations)
        val seasonReference = WeakReference(seasonSelector)
        // Up from the episodes goes to the season selector. Any other key moves to the first
        // recommendation and is always reported as consumed, even when the recommendations list is
        // already gone.
        verticalExits[episodes] = { keyCode ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) seasonReference.get()?.requestFocus() == true
            else {
                recommendationReference.get()?.let { focusPosition(it, 0) }
                true
            }
        }
        // Recommendations leave only upward, to the last episode, and only while the episode list
        // is shown. An empty episode adapter gives position -1, which focusPosition rejects.
        verticalExits[recommendations] = { keyCode ->
            val episodesView = episodeReference.get()
            keyCode == KeyEvent.KEYCODE_DPAD_UP && episodesView != null && episodesView.isShown &&
                focusPosition(episodesView, (episodesView.adapter?.itemCount ?: 0) - 1, View.FOCUS_UP)
        }
    }

    fun hasPendingMove(view: View): Boolean = view is RecyclerView && pendingMoves.containsKey(view)

    /**
     * Gives the requested position, not the one later resolved by item id.
     */
    fun pendingCardPosition(recycler: RecyclerView): Int? = pendingMoves[recycler]?.target

    /**
     * Called per card. Only key-down events are handled: MENU without repeat goes to onMenu, and a
     * null onMenu leaves it unhandled. Arrow keys go to move.
     */
    fun install(card: View, onMenu: (() -> Boolean)? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) card.defaultFocusHighlightEnabled = false
        card.isFocusable = true
        card.isFocusableInTouchMode = false
        (card as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        (card as? MaterialCardView)?.strokeWidth = (3 * card.resources.displayMetrics.density).toInt()
        card.setOnKeyListener { v, keyCode, event ->
            when {
                event.action != KeyEvent.ACTION_DOWN -> false
                keyCode == KeyEvent.KEYCODE_MENU && event.repeatCount == 0 -> onMenu?.invoke() == true
                !move(v, keyCode) -> false
                else -> true
            }
        }
    }

    /**
     * Prepares a list so focus goes to its cards rather than the list. Only HomeRailsRecyclerView
     * keeps clipping; other lists let children draw past their bounds.
     */
    fun configure(recycler: RecyclerView) {
        recycler.setPreserveFocusAfterLayout(true)
        recycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        recycler.isFocusable = false
        val horizontalRail = recycler is HomeRailsRecyclerView
        recycler.clipChildren = horizontalRail
        recycler.clipToPadding = horizontalRail
        recycler.itemAnimator = null
        // Swallow navigation keys while a pending move is still resolving its target.
        recycler.setOnKeyListener { _, keyCode, _ ->
            pendingMoves.containsKey(recycler) && keyCode in MOVEMENT_KEYS
        }
    }

    /**
     * Does nothing for a hidden list or an empty adapter. A null adapter passes the first check,
     * because null is not 0.
     */
    fun focusFirst(recycler: RecyclerView) {
        if (recycler.adapter?.itemCount == 0 || !recycler.isShown) return
        val horizontalRail = recycler as? HomeRailsRecyclerView
        if (horizontalRail != null) {
            horizontalRail.focusFirstRow()
            return
        }
        // The fallback runs only when position 0 has no bound view; if a bound view refuses focus,
        // nothing else is tried.
        recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus(View.FOCUS_DOWN) ?: run {
            recycler.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first, so the listener fires once even when the focus request fails.
                    v.removeOnLayoutChangeListener(this)
                    if (recycler.isShown) recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus(View.FOCUS_DOWN)
                }
            })
            recycler.scrollToPosition(0)
            recycler.requestLayout()
        }
    }

    /**
     * Returns false only for a hidden list or an out-of-range position: with 5 items, position 5
     * fails. Otherwise it returns true, either after direct focus or after starting a PendingMove.
     */
    fun focusPosition(recycler: RecyclerView, position: Int, direction: Int = View.FOCUS_DOWN): Boolean {
        if (!recycler.isShown || position < 0 || position >= (recycler.adapter?.itemCount ?: 0)) return false
        recycler.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { it.requestFocus(direction) }?.let { return true }
        // The stable id, when present, lets the move find the same item if positions shift before
        // layout.
        PendingMove(
            recycler,
            position,
            recycler.adapter?.takeIf(RecyclerView.Adapter<*>::hasStableIds)?.getItemId(position),
            direction
        ).start()
        return true
    }

    /**
     * Returns true when the key was consumed. False lets the platform's own focus search handle
     * it.
     */
    private fun move(card: View, keyCode: Int): Boolean {
        val recycler = card.parent as? RecyclerView ?: return false
        val layout = recycler.layoutManager as? LinearLayoutManager ?: return false
        val itemCount = recycler.adapter?.itemCount ?: return false
        val position = recycler.getChildAdapterPosition(card)
        // NO_POSITION means the card has no current adapter position, for example while it is
        // being removed.
        if (position == RecyclerView.NO_POSITION || itemCount == 0) return false
        val direction = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> TvCardNavigation.Direction.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> TvCardNavigation.Direction.RIGHT
            KeyEvent.KEYCODE_DPAD_UP -> TvCardNavigation.Direction.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> TvCardNavigation.Direction.DOWN
            else -> return false
        }

        // A plain vertical list handles only up and down, to the neighbouring item. Up at position
        // 0 gives -1, so the exit handler decides.
        if (layout !is GridLayoutManager && layout.orientation == RecyclerView.VERTICAL) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return false
            val adjacent = position + if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
            if (adjacent in 0 until itemCount) {
                return focusPosition(recycler, adjacent, if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) View.FOCUS_DOWN else View.FOCUS_UP)
            }
            return verticalExits[recycler]?.invoke(keyCode) == true
        }

        // In grids and horizontal lists, up is first offered to the exit handler, which can take
        // focus out before grid navigation runs.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            verticalExits[recycler]?.takeIf { it(keyCode) }?.let { return true }
        }
        val spanCount = (layout as? GridLayoutManager)?.spanCount ?: 0
        // A first-row grid card with the catalog toolbar visible sends up to the toolbar: column 0
        // goes to back, any other column goes to search.
        if (spanCount > 0 && position < spanCount && direction == TvCardNavigation.Direction.UP) {
            card.rootView.findViewById<View>(R.id.tvCatalogToolbar)?.takeIf(View::isShown)?.let {
                val actionId = if (position == 0) R.id.tvCatalogBack else R.id.tvCatalogSearch
                return card.rootView.findViewById<View>(actionId)?.requestFocus() == true
            }
        }
        // With no target, left leaves to the navigation rail. Other directions stay unhandled.
        val target = TvCardNavigation.target(position, itemCount, spanCount, direction) ?: return if (direction == TvCardNavigation.Direction.LEFT) leaveLeft(card) else false
        // An edge that maps to the same position, such as right on the last card, consumes the key
        // so focus stays in the list.
        if (target == position) return true
        val focusDirection = when (direction) {
            TvCardNavigation.Direction.LEFT -> View.FOCUS_LEFT
            TvCardNavigation.Direction.RIGHT -> View.FOCUS_RIGHT
            TvCardNavigation.Direction.UP -> View.FOCUS_UP
            TvCardNavigation.Direction.DOWN -> View.FOCUS_DOWN
        }
        recycler.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus(focusDirection) ?: PendingMove(
            recycler,
            target,
            recycler.adapter?.takeIf(RecyclerView.Adapter<*>::hasStableIds)?.getItemId(target),
            focusDirection
        ).start()
        return true
    }

    /**
     * Walks the ContextWrapper chain until it finds MainActivity. It returns false when none is
     * found.
     */
    private fun leaveLeft(card: View): Boolean {
        generateSequence(card.context) { (it as? ContextWrapper)?.baseContext }.forEach { current ->
            if (current is MainActivity) return current.focusNavigationRail()
        }
        return false
    }

    // Scrolls to a card that is not laid out yet and focuses it once it appears.
    private class PendingMove(
        val recycler: RecyclerView,
        val target: Int,
        val targetId: Long?,
        val direction: Int
    ) {
        /**
         * Captured so that swapping the adapter during the move cancels it in finishWhenReady.
         */
        private val originalAdapter = recycler.adapter
        private var registeredObserver: ViewTreeObserver? = null
        private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { finishWhenReady() }
        /**
         * Focus landing outside the list abandons the move.
         */
        private val focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus != null && !recycler.hasFocus()) cancel()
        }
        /**
         * After 1.5 s, if focus is still parked on the list, the move is cancelled and focus goes
         * to the first child that accepts it, so it is not left on the list itself.
         */
        private val timeout = Runnable {
            val shouldRecover = recycler.hasFocus()
            cancel()
            if (shouldRecover && recycler.isShown) {
                (0 until recycler.childCount).any { recycler.getChildAt(it).requestFocus(direction) }
            }
        }
        private val attachmentListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) = cancel()
        }

        /**
         * Cancels any earlier move on this list first. The list then blocks its descendants and
         * takes focus itself while it scrolls; finishWhenReady needs that focus to keep going.
         * Turning off preserve-focus stops layout from restoring focus to another child.
         */
        fun start() {
            pendingMoves[recycler]?.cancel()
            pendingMoves[recycler] = this
            val observer = recycler.viewTreeObserver
            observer.addOnGlobalLayoutListener(layoutListener)
            observer.addOnGlobalFocusChangeListener(focusListener)
            registeredObserver = observer
            recycler.addOnAttachStateChangeListener(attachmentListener)
            recycler.setPreserveFocusAfterLayout(false)
            recycler.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            recycler.isFocusable = true
            recycler.requestFocus()
            recycler.scrollToPosition(target)
            recycler.requestLayout()
            recycler.postDelayed(timeout, 1_500)
        }

        /**
         * Runs on every global layout until the target is focused, the checks fail, or the timeout
         * fires.
         */
        private fun finishWhenReady() {
            if (!recycler.isShown || !recycler.hasFocus() || recycler.adapter !== originalAdapter) {
                cancel()
                return
            }
            // Waits for a finished layout, so the view holder lookup sees the scrolled state.
            if (recycler.isComputingLayout || recycler.isLayoutRequested) return
            val itemCount = originalAdapter?.itemCount ?: 0
            if (itemCount == 0) return
            // Finds the stable id by a linear scan. Without an id, or when the id is gone, the
            // target is clamped: target 9 with 6 items resolves to 5.
            val resolvedPosition = targetId
                ?.let { id -> (0 until itemCount).firstOrNull { originalAdapter?.getItemId(it) == id } }
                ?: target.coerceAtMost(itemCount - 1)
            val holder = recycler.findViewHolderForAdapterPosition(resolvedPosition) ?: return
            // Descendants must be unblocked before the card can take focus. If the request fails,
            // the move stays pending for the next layout or the timeout.
            recycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            if (holder.itemView.requestFocus(direction)) cancel()
        }

        private fun cancel() {
            // This check makes cancel run once and keeps a replaced move from resetting state that
            // a newer move now owns.
            if (pendingMoves[recycler] !== this) return
            pendingMoves.remove(recycler)
            recycler.removeCallbacks(timeout)
            recycler.removeOnAttachStateChangeListener(attachmentListener)
            // The observer saved at start may no longer be alive after detach, so removal is
            // skipped then.
            registeredObserver?.takeIf(ViewTreeObserver::isAlive)?.let { observer ->
                observer.removeOnGlobalLayoutListener(layoutListener)
                observer.removeOnGlobalFocusChangeListener(focusListener)
            }
            registeredObserver = null
            recycler.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            recycler.setPreserveFocusAfterLayout(true)
            recycler.isFocusable = false
        }
    }

    /**
     * Also includes the center and enter keys, so presses are swallowed while a move is pending.
     */
    private val MOVEMENT_KEYS = intArrayOf(
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER
    )
}
