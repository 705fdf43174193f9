/*
 * Shows the streaming providers of a Home rail (Netflix, Prime Video, Max, Disney+, Globoplay,
 * Apple TV+ ...) as logo cards from item_streaming_hub. The logo is the provider's streaming_card_*
 * artwork picked by its provider key ("prime-video" -> streaming_card_prime_video); a provider
 * without artwork shows its title in the description line alone. ListAdapter diffs submitted lists
 * by hub key, and a click passes the hub to onClick.
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R
import com.zalrevan.app.databinding.ItemStreamingHubBinding
import com.zalrevan.app.model.StreamingHub
import com.zalrevan.app.util.TvCardFocus

class StreamingHubAdapter(
    private val onClick: (StreamingHub) -> Unit,
) : ListAdapter<StreamingHub, StreamingHubAdapter.ViewHolder>(HUB_DIFF) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemStreamingHubBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        TvCardFocus.install(binding.cardHub)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemStreamingHubBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(hub: StreamingHub) {
            val logo = LOGOS[hub.providerKey]
            binding.brandLogoReal.visibility = if (logo != null) View.VISIBLE else View.GONE
            logo?.let(binding.brandLogoReal::setImageResource)
            binding.tvProviderDescription.text = hub.title
            binding.cardHub.contentDescription = hub.title
            binding.cardHub.setOnClickListener { onClick(hub) }
        }
    }

    private companion object {
        val LOGOS = mapOf(
            "netflix" to R.drawable.streaming_card_netflix,
            "prime-video" to R.drawable.streaming_card_prime_video,
            "max" to R.drawable.streaming_card_max,
            "disney-plus" to R.drawable.streaming_card_disney_plus,
            "globoplay" to R.drawable.streaming_card_globoplay,
            "apple-tv-plus" to R.drawable.streaming_card_apple_tv_plus,
            "paramount-plus" to R.drawable.streaming_card_paramount_plus,
            "star-plus" to R.drawable.streaming_card_star_plus,
            "discovery-plus" to R.drawable.streaming_card_discovery_plus,
            "crunchyroll" to R.drawable.streaming_card_crunchyroll,
            "brasil-paralelo" to R.drawable.streaming_card_brasil_paralelo,
        )

        val HUB_DIFF = object : DiffUtil.ItemCallback<StreamingHub>() {
            override fun areItemsTheSame(oldItem: StreamingHub, newItem: StreamingHub) = oldItem.key == newItem.key
            override fun areContentsTheSame(oldItem: StreamingHub, newItem: StreamingHub) = oldItem == newItem
        }
    }
}
