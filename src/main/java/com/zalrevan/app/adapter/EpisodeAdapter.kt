/*
 * Lists one season's episodes on the detail screen from item_episode: number, title, synopsis,
 * duration, a thumbnail (the episode's image, else the series artwork), and the watch state read
 * from progressForEpisode on every bind. A finished episode shows "Assistido" and a full bar; one
 * in progress shows "Continuar de 12:30" and its percentage; an unwatched one hides the bar. The
 * watched toggle calls onEpisodeCompletionClick, and so does the Menu key on a focused row, since
 * D-pad focus stays on the row itself; a click on the row calls onClick. updateEpisodes swaps the
 * whole list (a new season) and redraws.
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.data.EpisodeProgress
import com.zalrevan.app.data.EpisodeProgressStore
import com.zalrevan.app.databinding.ItemEpisodeBinding
import com.zalrevan.app.model.Episode
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.GlideSafety
import com.zalrevan.app.util.TvCardFocus

class EpisodeAdapter(
    episodes: List<Episode>,
    private val seriesPosterUrl: String?,
    private val progressForEpisode: (Episode) -> EpisodeProgress,
    private val onEpisodeCompletionClick: (Episode) -> Unit,
    private val onClick: (Episode) -> Unit,
) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {
    private var episodes: List<Episode> = episodes.toList()

    fun updateEpisodes(updated: List<Episode>) {
        episodes = updated.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = episodes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(episodes[position])
    }

    inner class ViewHolder(private val binding: ItemEpisodeBinding) : RecyclerView.ViewHolder(binding.root) {
        private var bound: Episode? = null

        init {
            TvCardFocus.install(binding.root) {
                bound?.let(onEpisodeCompletionClick)
                bound != null
            }
            binding.root.setOnClickListener { bound?.let(onClick) }
            binding.btnWatched.setOnClickListener { bound?.let(onEpisodeCompletionClick) }
        }

        fun bind(episode: Episode) {
            bound = episode
            binding.tvEpisodeNumber.text = "E${episode.number}"
            binding.tvEpisodeTitle.text = episode.title
            binding.tvEpisodeDesc.text = episode.description.orEmpty()
            binding.tvEpisodeDesc.visibility = if (episode.description.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.tvEpisodeDuration.text = episode.duration.orEmpty()
            val progress = progressForEpisode(episode)
            binding.episodeProgress.max = 100
            binding.episodeProgress.progress = progress.percent
            binding.episodeProgress.visibility = if (progress.completed || progress.positionMs > 0) View.VISIBLE else View.GONE
            binding.tvProgressState.text = when {
                progress.completed -> "Assistido"
                progress.positionMs > 0 -> "Continuar de ${EpisodeProgressStore.time(progress.positionMs)}"
                else -> ""
            }
            binding.btnWatched.text = if (progress.completed) "Marcar como não assistido" else "Marcar como assistido"
            binding.root.contentDescription = "Episódio ${episode.number}, ${episode.title}. ${binding.tvProgressState.text}"
            val artwork = episode.imageUrl?.takeIf { it.isNotBlank() } ?: seriesPosterUrl
            GlideSafety.requestManager(binding.ivEpisodeThumbnail)?.load(ArtworkUrl.banner(artwork))?.centerCrop()?.into(binding.ivEpisodeThumbnail)
        }
    }
}
