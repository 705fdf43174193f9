/*
 * Renders Content items as grid cards in a RecyclerView: live channels get 16:9 artwork cards with
 * EPG lines and a progress bar, while movies and series get 2:3 posters loaded through Glide.
 * Lists pass through submitList, where CONTENT_DIFF decides which rows change. Each row goes
 * through onCreateViewHolder, then ViewHolder.bind, which resets text, shape and artwork on every
 * call because holders are reused. onViewRecycled releases images and clears the bound item.
 * Stable ids combine type and id, the same pair the diff callback uses to recognise an item.
 */
package com.zalrevan.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zalrevan.app.R
import com.zalrevan.app.databinding.ItemContentGridBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.CatalogLanguageBadge
import com.zalrevan.app.util.ChannelCardArtwork
import com.zalrevan.app.util.GlideSafety
import com.zalrevan.app.util.LiveCardArtworkLoader
import com.zalrevan.app.util.LiveEpgPresentation
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.TodayGamesPolicy
import com.zalrevan.app.util.TvCardFocus

class ContentGridAdapter(
    initialContents: List<Content>,
    private val onItemClick: (Content) -> Unit
) : ListAdapter<Content, ContentGridAdapter.ViewHolder>(CONTENT_DIFF) {

    init {
        // This runs in init, before any adapter observer can be registered, so stable ids are
        // enabled in time.
        setHasStableIds(true)
        submitList(initialContents)
    }

    override fun getItemId(position: Int): Long {
        val content = getItem(position)
        // The type ordinal fills the upper 32 bits and the masked id fills the lower 32, so a
        // movie and a series sharing an id still get different ids. For example, ordinal 1 and id
        // 42 give 4294967296 xor 42 = 4294967338.
        val typeBits = content.type.ordinal.toLong() shl 32
        return typeBits xor (content.id.toLong() and 0xffff_ffffL)
    }

    inner class ViewHolder(
        val binding: ItemContentGridBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * This holds the item shown by this holder. bind sets it and clear nulls it, so a click on
         * a recycled holder does nothing.
         */
        private var boundContent: Content? = null

        init {
            TvCardFocus.install(binding.root)
            // The listener is installed once per holder and reads boundContent when clicked, so it
            // always reports the item currently bound.
            binding.root.setOnClickListener {
                boundContent?.let(onItemClick)
            }
        }

        fun bind(content: Content) {
            boundContent = content
            val isLive = content.type == ContentType.LIVE
            binding.root.isFocusable = true
            binding.root.contentDescription =
                content.title + CatalogLanguageBadge.description(content)
            binding.tvTitle.text = if (content.type == ContentType.MOVIE) {
                MovieVersions.title(content.title)
            } else {
                content.title
            }
            // Title, meta and type badge are made visible again because a reused holder may have
            // hidden them in the minimal live branch below.
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvMeta.visibility = View.VISIBLE
            binding.tvBadge.visibility = View.VISIBLE
            binding.tvBadge.text = badgeLabel(content.type)
            val languageLabel = CatalogLanguageBadge.label(content)
            binding.tvLanguageBadge.text = languageLabel.orEmpty()
            binding.tvLanguageBadge.visibility = if (languageLabel == null) View.GONE else View.VISIBLE
            binding.tvMeta.text = cardMeta(content)
            binding.ivPoster.contentDescription = content.title

            // A card counts as a today-game card only if it has a source stream id and its
            // category matches TODAY_GAMES_CATEGORY ignoring case. Such cards replace the meta
            // line and pick different artwork and next-line text.
            val isTodayGame = content.sourceStreamId != null &&
                content.categoryName.equals(TODAY_GAMES_CATEGORY, ignoreCase = true)
            if (isTodayGame) {
                binding.tvMeta.text = TodayGamesPolicy.cardMeta(content)
            }
            val channelArt = when {
                !isLive -> null
                isTodayGame -> ChannelCardArtwork.drawableForTodayGame(
                    content.channelName,
                    content.epgNowTitle,
                    content.title
                )
                else -> ChannelCardArtwork.drawableFor(content.title, content.categoryName)
            }
            // Shape and fixed line counts are reapplied on every bind, since the same holder can
            // alternate between live and non-live items.
            applyCardShape(isLive)
            normalizeLiveInfoHeight(isLive)
            val livePrimaryData = when {
                isTodayGame -> TodayGamesPolicy.channelName(content)
                isLive -> LiveEpgPresentation.nextLine(content)
                else -> null
            }

            binding.tvLiveNext.visibility = if (livePrimaryData.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.tvLiveNext.text = livePrimaryData.orEmpty()

            val epgProgress = epgProgressPercent(content)
            binding.epgProgressBar.visibility =
                if (isLive && epgProgress != null) View.VISIBLE else View.GONE
            // A null progress is written as 0, so a reused holder never keeps the previous item's
            // value.
            binding.epgProgressBar.progress = epgProgress ?: 0

            // Minimal TV cards: keep only the artwork visible.
            if (isLive && binding.tvTitle.parent === binding.posterFrame) {
                binding.tvTitle.visibility = View.GONE
                binding.tvMeta.visibility = View.GONE
                binding.tvLiveNext.visibility = View.GONE
                binding.tvBadge.visibility = View.GONE
            }

            // Today-game cards use only posterUrl. Other cards try posterUrl first, then epgLogo
            // (live only), then bannerUrl (non-live only), skipping blank values. For example, a
            // live item with a blank posterUrl and a non-blank epgLogo uses the logo.
            val posterUrl = when {
                isTodayGame -> content.posterUrl?.takeIf { it.isNotBlank() }
                else ->
                    content.posterUrl?.takeIf { it.isNotBlank() }
                    ?: content.epgLogo?.takeIf { isLive && it.isNotBlank() }
                    ?: content.bannerUrl?.takeIf { !isLive && it.isNotBlank() }
            }

            if (isLive) {
                // Built-in channel artwork takes precedence over the URL, which is passed only
                // through ArtworkUrl.banner.
                LiveCardArtworkLoader.bind(
                    binding.ivPoster,
                    binding.ivLiveBackground,
                    channelArt ?: posterUrl?.let { ArtworkUrl.banner(it) }
                )
            } else {
                // Images left by the live loader are cleared, so a holder that last showed a live
                // card keeps no stale artwork.
                LiveCardArtworkLoader.clear(binding.ivPoster, binding.ivLiveBackground)
                val placeholder = R.drawable.placeholder_poster
                val glide = GlideSafety.requestManager(binding.ivPoster)
                // If no request manager is available or there is no URL, the placeholder branch
                // runs instead of loading.
                if (!posterUrl.isNullOrBlank() && glide != null) {
                    glide.load(ArtworkUrl.gridPoster(posterUrl))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .format(ArtworkUrl.posterDecodeFormat(binding.root.context))
                        .dontAnimate()
                        .centerCrop()
                        .into(binding.ivPoster)
                } else {
                    // Clearing first cancels any pending request, so a late load cannot overwrite
                    // the placeholder.
                    GlideSafety.clear(binding.ivPoster)
                    binding.ivPoster.setImageResource(placeholder)
                }
            }
        }

        /**
         * Called from onViewRecycled; text and artwork are set again by the next bind.
         */
        fun clear() {
            boundContent = null
            LiveCardArtworkLoader.clear(binding.ivPoster, binding.ivLiveBackground)
            binding.tvLiveNext.visibility = View.GONE
            binding.epgProgressBar.visibility = View.GONE
        }

        private fun applyCardShape(isLive: Boolean) {
            // The cast requires ivPoster to sit inside a ConstraintLayout. Setting the layout
            // params back makes the new ratio take effect.
            val layoutParams = binding.ivPoster.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.dimensionRatio = if (isLive) "16:9" else "2:3"
            binding.ivPoster.layoutParams = layoutParams
            binding.ivPoster.visibility = View.VISIBLE
            val scaleType = if (isLive) {
                ImageView.ScaleType.FIT_CENTER
            } else {
                ImageView.ScaleType.CENTER_CROP
            }
            binding.ivPoster.scaleType = scaleType
            // Padding and background are reset on each bind, so values applied elsewhere do not
            // carry over between items.
            binding.ivPoster.setPadding(0, 0, 0, 0)
            binding.ivPoster.setBackgroundResource(android.R.color.transparent)
            binding.posterOverlay.visibility = if (isLive) View.GONE else View.VISIBLE
        }

        /**
         * Wraps the info column and fixes the title and meta line counts, so the card
         * height does not depend on the length of the text.
         */
        private fun normalizeLiveInfoHeight(isLive: Boolean) {
            (binding.tvTitle.parent as? LinearLayout)?.let { column ->
                column.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Assigning the params to itself makes the view apply the changed height.
                column.layoutParams = column.layoutParams
            }
            // The title always takes two lines; meta is capped so long text can never
            // push the card taller.
            binding.tvTitle.minLines = 2
            binding.tvTitle.maxLines = 2
            // Live cards reserve two meta lines for the EPG "now" text; other cards use one line
            // for year, rating or category.
            binding.tvMeta.minLines = if (isLive) 2 else 1
            binding.tvMeta.maxLines = if (isLive) 2 else 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemContentGridBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // The holder is cleared first, then the Glide request on the poster is cancelled, before
        // the superclass recycle runs.
        holder.clear()
        GlideSafety.clear(holder.binding.ivPoster)
        super.onViewRecycled(holder)
    }

    private fun badgeLabel(type: ContentType): String = when (type) {
        ContentType.MOVIE -> "FILME"
        ContentType.SERIES -> "SÉRIE"
        ContentType.LIVE -> "AO VIVO"
    }

    /**
     * For non-live items, a positive year and a rating that is neither blank nor "0" are joined,
     * so 2021 and "7.5" give "2021  •  7.5". If neither value is present, the category name is
     * used, or an empty string when that is null.
     */
    private fun cardMeta(content: Content): String =
        if (content.type == ContentType.LIVE) {
            LiveEpgPresentation.nowLine(content)
        } else {
            listOfNotNull(
                content.displayYear.takeIf { it > 0 }?.toString(),
                content.rating?.takeIf { it.isNotBlank() && it != "0" }
            ).joinToString("  •  ").ifBlank { content.categoryName.orEmpty() }
        }

    /**
     * Returns null when either bound is missing, when end is not after start, or when the current
     * time is outside the half-open range from start to end. Otherwise it returns elapsed time as
     * a percentage: start 1000, end 2000 and now 1250 give 25.
     */
    private fun epgProgressPercent(content: Content): Int? {
        val start = content.epgNowStartMs ?: return null
        val end = content.epgNowEndMs ?: return null
        if (end <= start) return null
        val now = System.currentTimeMillis()
        if (now !in start until end) return null
        return (((now - start).toDouble() / (end - start).toDouble()) * 100.0)
            .toInt()
            .coerceIn(0, 100)
    }

    companion object {
        /**
         * Compared against categoryName ignoring case, so differences in capitalisation still
         * match.
         */
        private const val TODAY_GAMES_CATEGORY = "ZALREVAN | JOGOS DE HOJE"
        private val CONTENT_DIFF = object : DiffUtil.ItemCallback<Content>() {
            // Identity is id plus type, the same pair encoded in getItemId. Items whose contents
            // are unequal are rebound in place rather than replaced.
            override fun areItemsTheSame(oldItem: Content, newItem: Content) =
                oldItem.id == newItem.id && oldItem.type == newItem.type

            override fun areContentsTheSame(oldItem: Content, newItem: Content) =
                oldItem == newItem
        }
    }
}
