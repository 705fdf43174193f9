/*
 * The Home screen's vertical list of rails, each row holding its own horizontal list of cards. It
 * keeps D-pad focus on a card while the rails change under it: when CategoryAdapter starts a diff
 * (onSectionsChanging) the row holding focus is remembered by its stable item id, and once the diff
 * has committed (onSectionsCommitted) and been laid out, focus that left that row goes back to a
 * card of it, or to the first rail when the row is gone. focusFirstRow focuses the first card of the
 * first rail that has cards laid out; when none has yet, the request waits and onRowReady
 * (called as each row's cards commit) completes it. Up on the first rail goes to the handler set
 * with setOnExitAbove (the top cards, the banner or the navigation).
 */
package com.zalrevan.app.util

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HomeRailsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {
    private var exitAbove: (() -> Boolean)? = null
    /** Item id of the row that held focus when the latest diff started, or NO_ID. */
    private var changingRowId = NO_ID
    /** That row once its diff committed, until focus is checked after layout. */
    private var restoreRowId = NO_ID
    /** True while a focusFirstRow request waits for a row's cards to be bound. */
    private var firstRowPending = false

    /** handler returns true when it moved focus above the list. */
    fun setOnExitAbove(handler: () -> Boolean) {
        exitAbove = handler
    }

    fun onSectionsChanging() {
        changingRowId = focusedChild?.let { findContainingViewHolder(it)?.itemId } ?: NO_ID
    }

    /**
     * Only the latest diff reports its commit (AsyncListDiffer drops superseded ones). Its rows
     * are laid out on the next layout pass, so focus is checked then, or now if no pass is due.
     */
    fun onSectionsCommitted() {
        restoreRowId = changingRowId
        changingRowId = NO_ID
        if (!isLayoutRequested) restoreFocus()
    }

    fun onRowReady() {
        if (firstRowPending && !hasFocus() && focusFirstBoundRow()) firstRowPending = false
    }

    /**
     * Returns false for a hidden or empty list. Otherwise true: focus moved now, or will move when
     * the first row's cards are ready.
     */
    fun focusFirstRow(): Boolean {
        if (!isShown || (adapter?.itemCount ?: 0) == 0) return false
        if (focusFirstBoundRow()) return true
        firstRowPending = true
        scrollToPosition(0)
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (super.dispatchKeyEvent(event)) return true
        if (event.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
        val row = focusedChild ?: return false
        return getChildAdapterPosition(row) == 0 && exitAbove?.invoke() == true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        restoreFocus()
    }

    /**
     * A diff that rebinds or removes the focused card lets the platform move focus elsewhere (the
     * first focusable view of the window); it goes back to a card of the same row, or to the first
     * rail when that row is gone.
     */
    private fun restoreFocus() {
        val rowId = restoreRowId
        if (rowId == NO_ID) return
        restoreRowId = NO_ID
        if (!isShown) return
        val row = findViewHolderForItemId(rowId)?.itemView
        if (row?.hasFocus() == true) return
        if (row == null || !focusRow(row)) focusFirstRow()
    }

    private fun focusFirstBoundRow(): Boolean {
        for (position in 0 until (adapter?.itemCount ?: 0)) {
            val row = findViewHolderForAdapterPosition(position)?.itemView ?: return false
            if (focusRow(row)) return true
        }
        return false
    }

    /** Focuses the first visible card of the row's card list, when it has cards on screen. */
    private fun focusRow(row: View): Boolean {
        val cards = findCards(row) ?: return false
        if (!cards.isShown || (cards.adapter?.itemCount ?: 0) == 0) return false
        val first = (cards.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()?.takeIf { it >= 0 } ?: 0
        return cards.findViewHolderForAdapterPosition(first)?.itemView?.requestFocus(View.FOCUS_DOWN) == true
    }

    private fun findCards(view: View): RecyclerView? {
        if (view is RecyclerView) return view
        if (view !is ViewGroup) return null
        for (index in 0 until view.childCount) findCards(view.getChildAt(index))?.let { return it }
        return null
    }
}
