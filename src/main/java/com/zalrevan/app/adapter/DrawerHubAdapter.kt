/*
 * Shows drawer destinations as focusable cards in a RecyclerView, diffing submitted DrawerHubItem
 * lists by key and reporting taps through the constructor callback. Each HubViewHolder installs
 * its click, focus and touch listeners once at creation, then bind swaps in the current item,
 * artwork, title, subtitle and resting border. The click listener reads the item saved by the last
 * bind, so a recycled holder reports whatever it now shows. Focus and touch listeners change
 * border and scale on the card directly, and the click path resets both before calling back.
 */
package com.zalrevan.app.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.zalrevan.app.R
import com.zalrevan.app.ui.hub.MenuArtwork
import com.zalrevan.app.ui.hub.MenuArtworkView

class DrawerHubAdapter(
    private val onClick: (DrawerHubItem) -> Unit
) : ListAdapter<DrawerHubItem, DrawerHubAdapter.HubViewHolder>(DIFF) {

    companion object {
        /**
         * Key identifies an entry across list updates, while full data-class equality decides
         * whether a rebind is needed, so a changed title or cardRes rebinds the same row.
         */
        private val DIFF = object : DiffUtil.ItemCallback<DrawerHubItem>() {
            override fun areItemsTheSame(oldItem: DrawerHubItem, newItem: DrawerHubItem): Boolean =
                oldItem.key == newItem.key

            override fun areContentsTheSame(oldItem: DrawerHubItem, newItem: DrawerHubItem): Boolean =
                oldItem == newItem
        }
    }

    init {
        // Ids come from the key's hash, so RecyclerView can match rows by id across list updates.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = getItem(position).key.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HubViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_drawer_hub, parent, false)
        return HubViewHolder(view)
    }

    override fun onBindViewHolder(holder: HubViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class HubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val card: MaterialCardView = itemView as MaterialCardView
        private val image: MenuArtworkView = itemView.findViewById(R.id.ivHubCardArt)
        private val icon: MenuArtworkView = itemView.findViewById(R.id.ivHubCardIcon)
        private val title: TextView = itemView.findViewById(R.id.tvHubCardTitle)
        private val subtitle: TextView = itemView.findViewById(R.id.tvHubCardSubtitle)

        /**
         * Null until the first bind; a click before that does nothing.
         */
        private var bound: DrawerHubItem? = null

        init {
            image.setSoftEdge(true)

            // Reset scale, pressed state and border before dispatching the click.
            card.setOnClickListener {
                // Cancelling first stops a running press animation from overwriting the scale
                // reset below.
                card.animate().cancel()
                card.scaleX = 1f
                card.scaleY = 1f
                card.isPressed = false
                card.strokeColor = 0
                card.strokeWidth = 0
                card.jumpDrawablesToCurrentState()
                bound?.let(onClick)
            }
            card.setRippleColor(ColorStateList.valueOf(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                card.defaultFocusHighlightEnabled = false
            }

            card.setOnFocusChangeListener { _, hasFocus ->
                card.animate().cancel()
                // No scale on focus; only the border changes.
                card.scaleX = 1f
                card.scaleY = 1f
                card.strokeColor = Color.parseColor(if (hasFocus) "#D24BFF" else "#00000000")
                // On focus loss dp(0f) still yields at least 1 pixel, but the colour is fully
                // transparent so no border shows.
                card.strokeWidth = dp(if (hasFocus) 2f else 0f)
            }

            // Touch feedback: shrink slightly on press, restore on release or cancel.
            card.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> card.animate().scaleX(0.985f).scaleY(0.985f).setDuration(70L).start()
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> card.animate().scaleX(1f).scaleY(1f).setDuration(110L).start()
                }
                // Returning false leaves the event unconsumed, so the card's own click handling
                // and the click listener still run.
                false
            }
        }

        fun bind(item: DrawerHubItem) {
            bound = item

            (image.layoutParams as? ConstraintLayout.LayoutParams)?.let { params ->
                params.matchConstraintPercentWidth = 1f
                // Reassigning the params object is what makes the changed width percentage take
                // effect in layout.
                image.layoutParams = params
            }
            image.show(MenuArtwork.drawer(item.key, false))
            icon.visibility = View.GONE

            title.text = item.title
            // Keys without an entry here fall back to the generic last line.
            subtitle.text = when (item.key) {
                "movies" -> "Lançamentos, clássicos e muito mais"
                "series" -> "As melhores séries do momento"
                "animes" -> "Clássicos, lançamentos e muito mais"
                "dramas" -> "Drama Shorts e séries turcas"
                "documentaries" -> "Histórias reais e descobertas"
                "religious" -> "Fé, esperança e inspiração"
                "doramas" -> "Histórias que emocionam"
                "sports" -> "Futebol, lutas e esportes ao vivo"
                "live" -> "Canais abertos e fechados"
                else -> "Diversão para toda a família"
            }
            card.contentDescription = "${item.title}. ${subtitle.text}"
            // Unlike the focus listener, bind gives an unfocused card a thin visible border and a
            // focused one 3dp instead of 2dp.
            card.strokeColor = Color.parseColor(if (card.hasFocus()) "#D24BFF" else "#665522AA")
            card.strokeWidth = dp(if (card.hasFocus()) 3f else 1f)
        }

        private fun dp(value: Float): Int {
            // Converts dp to whole pixels by truncation, never below 1: at density 2.0, 2f gives 4
            // and 0f gives 1.
            return (value * itemView.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        }
    }
}
