/*
 * Shows a drawer list in which group headers expand to reveal their categories. Groups and visible
 * categories are flattened into one list, which AsyncListDiffer diffs before it is displayed.
 * setGroups and toggleGroup both rebuild the DrawerGroup list and submit its flattened form, so
 * the current list is the only record of which groups are open. Clicks on child rows store the
 * selection, refresh the old and new rows, and then report the category through the callback. The
 * diff keys and the stable ids are built from the same type and id strings, so item identity
 * matches in both places.
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R
import com.zalrevan.app.model.Category
import com.zalrevan.app.util.CategoryLabelFormatter
import com.zalrevan.app.util.StableId
import com.zalrevan.app.util.TvCardFocus

/**
 * Drawer category list: collapsible group rows plus child rows with selection state.
 * Uses [StableId] + DiffUtil for stable item identities.
 */
class DrawerCategoryAdapter(
    private val onCategoryClick: (Category) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_GROUP = 0
        private const val TYPE_CHILD = 1

        /**
         * Keys are "group:type" and "category:type:id", the same strings getItemId hashes. A
         * category id that appears under two types therefore stays two distinct items.
         */
        private val ITEM_DIFF = object : DiffUtil.ItemCallback<Any>() {
            private fun itemKey(item: Any): String = when (item) {
                is DrawerGroup -> "group:${item.type}"
                is Category -> "category:${item.type}:${item.id}"
                else -> item.toString()
            }

            override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean =
                itemKey(oldItem) == itemKey(newItem)

            // Contents are compared by data-class equality. A group whose isExpanded flips is the
            // same item with changed contents, so its row rebinds to show the new arrow instead of
            // being removed and re-inserted.
            override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
                return when {
                    oldItem is DrawerGroup && newItem is DrawerGroup ->
                        oldItem == newItem
                    oldItem is Category && newItem is Category ->
                        oldItem == newItem
                    else -> false
                }
            }
        }
    }

    /**
     * flatList reads differ.currentList, which can still hold the old list until a submitted diff
     * is applied.
     */
    private val differ = AsyncListDiffer(this, ITEM_DIFF)

    private val flatList: List<Any>
        get() = differ.currentList

    /**
     * The selection is kept outside the list, so it survives resubmits. Rows match it by id and
     * type, not by instance.
     */
    private var selectedCategory: Category? = null

    /** Set on attach so selection notifies can be deferred while [RecyclerView] is computing layout. */
    private var attachedRecyclerView: RecyclerView? = null

    init {
        setHasStableIds(true)
    }

    /**
     * A group stays open across a refresh if the new data marks it expanded or if a group of the
     * same type is expanded in the current list. For example, if "live" is open now and the new
     * groups are all collapsed, "live" is submitted expanded with its new categories.
     */
    fun setGroups(newGroups: List<DrawerGroup>) {
        val expandedTypes = flatList.filterIsInstance<DrawerGroup>()
            .filter { it.isExpanded }
            .map { it.type }
            .toSet()
        val source = newGroups.map { group ->
            group.copy(isExpanded = group.isExpanded || group.type in expandedTypes)
        }
        differ.submitList(flatten(source))
    }

    /**
     * Each header is followed directly by its categories when expanded. A collapsed group adds
     * only its header row.
     */
    private fun flatten(source: List<DrawerGroup>): List<Any> {
        val result = mutableListOf<Any>()
        for (group in source) {
            result.add(group)
            if (group.isExpanded) {
                result.addAll(group.categories)
            }
        }
        return result
    }

    /**
     * getOrNull makes an out-of-range position fall back to the child type instead of throwing.
     */
    override fun getItemViewType(position: Int): Int =
        if (flatList.getOrNull(position) is DrawerGroup) TYPE_GROUP else TYPE_CHILD

    /**
     * Ids are hashed from the same keys as ITEM_DIFF. setHasStableIds(true) in init relies on
     * these staying unique and fixed for each item.
     */
    override fun getItemId(position: Int): Long {
        return when (val item = flatList[position]) {
            is DrawerGroup -> StableId.from("group:${item.type}")
            is Category -> StableId.from("category:${item.type}:${item.id}")
            else -> RecyclerView.NO_ID
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_GROUP) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_drawer_group, parent, false)
            GroupViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_drawer_category, parent, false)
            ChildViewHolder(view)
        }
    }

    /**
     * A holder is bound only when its kind matches the item at that position; any other pairing
     * leaves the row as it was.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = flatList.getOrNull(position) ?: return
        when {
            holder is GroupViewHolder && item is DrawerGroup -> holder.bind(item)
            holder is ChildViewHolder && item is Category -> holder.bind(item)
        }
    }

    override fun getItemCount(): Int = flatList.size

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView = itemView.findViewById(R.id.tvGroupName)
        private val ivExpand: ImageView = itemView.findViewById(R.id.ivExpand)
        private var boundType: String? = null

        init {
            TvCardFocus.install(itemView)
            itemView.setOnClickListener {
                val type = boundType ?: return@setOnClickListener
                // The position is looked up by type at click time, because the list may have been
                // resubmitted since this row was bound.
                val position = flatList.indexOfFirst { it is DrawerGroup && it.type == type }
                if (position >= 0) {
                    toggleGroup(position)
                }
            }
        }

        fun bind(group: DrawerGroup) {
            boundType = group.type
            tvName.text = group.title
            ivExpand.setImageResource(
                if (group.isExpanded) R.drawable.ic_expand_less else R.drawable.ic_expand_more,
            )
        }
    }

    inner class ChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView = itemView.findViewById(R.id.tvCategoryName)
        private val indicator: View = itemView.findViewById(R.id.indicator)
        private var boundCategory: Category? = null

        init {
            TvCardFocus.install(itemView)
            itemView.setOnClickListener {
                val category = boundCategory ?: return@setOnClickListener
                // The row is found again by id and type at click time. If the list has since
                // dropped it, the click does nothing.
                val position = flatList.indexOfFirst { item ->
                    item is Category && item.id == category.id && item.type == category.type
                }
                if (position >= 0) {
                    selectCategory(position, category)
                }
            }
        }

        fun bind(category: Category) {
            boundCategory = category
            tvName.text = CategoryLabelFormatter.displayName(category.name)
            // This uses the same id-and-type match as selectCategory, so the highlight follows the
            // stored selection even after the list is rebuilt.
            val isSelected = selectedCategory != null &&
                selectedCategory?.id == category.id &&
                selectedCategory?.type == category.type
            indicator.visibility = if (isSelected) View.VISIBLE else View.GONE
            tvName.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    if (isSelected) R.color.netflix_red else R.color.text_primary,
                ),
            )
        }
    }

    /**
     * Works as an accordion: the clicked group flips and every other group collapses. For example,
     * with A open and B closed, clicking B gives A closed and B open, which flattens to A, B, then
     * B's categories.
     */
    private fun toggleGroup(position: Int) {
        val group = flatList.getOrNull(position) as? DrawerGroup ?: return
        val source = flatList.filterIsInstance<DrawerGroup>().map { item ->
            if (item.type == group.type) {
                item.copy(isExpanded = !item.isExpanded)
            } else {
                item.copy(isExpanded = false)
            }
        }
        differ.submitList(flatten(source))
    }

    private fun selectCategory(position: Int, category: Category) {
        // The old index is found before selectedCategory is overwritten. It is -1 when nothing was
        // selected or when the previous row is hidden in a collapsed group.
        val oldIndex = flatList.indexOfFirst { item ->
            item is Category &&
                selectedCategory != null &&
                selectedCategory?.id == item.id &&
                selectedCategory?.type == item.type
        }
        selectedCategory = category
        notifySelectionChanged(oldIndex, position)
        // The callback runs after the refresh is either done or posted.
        onCategoryClick(category)
    }

    /**
     * Refresh child row binds after a selection change. Defers the refresh if the RecyclerView is
     * computing layout, and then runs it only if the adapter is still attached to that view.
     */
    private fun notifySelectionChanged(oldIndex: Int, newIndex: Int) {
        val rv = attachedRecyclerView
        val update = Runnable {
            // Indices are checked against itemCount when the update runs, because a deferred run
            // may see a shorter list.
            if (oldIndex >= 0 && oldIndex < itemCount) {
                notifyItemChanged(oldIndex)
            }
            // Reselecting the same row notifies it only once.
            if (newIndex != oldIndex && newIndex >= 0 && newIndex < itemCount) {
                notifyItemChanged(newIndex)
            }
        }
        // RecyclerView rejects change notifications while it is computing layout, so in that case
        // the update is posted to run afterwards.
        if (rv != null && rv.isComputingLayout) {
            rv.post {
                // Skipped if the adapter was detached from this view or attached elsewhere before
                // the post ran.
                if (attachedRecyclerView === rv) update.run()
            }
        } else {
            update.run()
        }
    }
}
