/*
 * Shows a rail of catalog cards in a RecyclerView: movies, series, live channels, today's-game
 * entries and a "see all" card, with artwork loaded through Glide helpers. Every submitted list
 * first goes through CatalogDisplayDeduplicator.collapse, then ListAdapter diffs it with
 * CONTENT_DIFF, and each item gets a stable id built from its type and id. A full bind sets the
 * card's shape, text and artwork. refreshPresentation instead sends a payload that makes the
 * holder rebind only text, badges, progress bars and remove controls. The adapter's removeEnabled
 * flag and each holder's boundContent are the shared state that click, long-press, layout and
 * Glide callbacks read when they fire later.
 */
package com.zalrevan.app.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zalrevan.app.R
import com.zalrevan.app.databinding.ItemContentBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.CatalogDisplayDeduplicator
import com.zalrevan.app.util.CatalogLanguageBadge
import com.zalrevan.app.util.ChannelCardArtwork
import com.zalrevan.app.util.GlideSafety
import com.zalrevan.app.util.LiveCardArtworkLoader
import com.zalrevan.app.util.LiveEpgPresentation
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.TodayGamesPolicy
import com.zalrevan.app.util.TvCardFocus
import kotlin.math.roundToInt

/**
 * initialContents is submitted from init. A null progressProvider result hides the watch bar, and
 * badgeProvider replaces the default type label. A non-null onRemoveClick turns on removal until
 * setRemoveEnabled(false) is called.
 */
class ContentAdapter(
    initialContents: List<Content> = emptyList(),
    private val onItemClick: (Content) -> Unit,
    private val progressProvider: ((Content) -> Int?)? = null,
    private val badgeProvider: ((Content) -> String?)? = null,
    private val onRemoveClick: ((Content) -> Unit)? = null
) : ListAdapter<Content, ContentAdapter.ViewHolder>(CONTENT_DIFF) {

    /**
     * Kept so refreshPresentation can tell when a layout pass is running. On detach it is cleared
     * only if it is the same instance, so detaching from some other RecyclerView keeps the current
     * reference.
     */
    private var attachedRecyclerView: RecyclerView? = null
    /**
     * Starts true only when a remove callback exists. Every use also checks onRemoveClick, so
     * setRemoveEnabled(true) without a callback still shows no remove controls.
     */
    private var removeEnabled: Boolean = onRemoveClick != null

    init {
        // RecyclerView refuses to change stable-id mode once observers are registered, so this
        // must run here, before any RecyclerView attaches.
        setHasStableIds(true)
        submitList(initialContents)
    }

    /**
     * Both overloads collapse the list before diffing, so positions, getItem and itemCount all
     * refer to the collapsed list, not the caller's. A null list passes through and clears the
     * adapter.
     */
    override fun submitList(list: List<Content>?) {
        super.submitList(list?.let { CatalogDisplayDeduplicator.collapse(it) })
    }

    override fun submitList(list: List<Content>?, commitCallback: Runnable?) {
        super.submitList(list?.let { CatalogDisplayDeduplicator.collapse(it) }, commitCallback)
    }

    /**
     * The focus setup is applied again on every attach, so it also covers a RecyclerView the
     * adapter moves to.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        TvCardFocus.configure(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (attachedRecyclerView === recyclerView) attachedRecyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemContentBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Payloads from several notifications can be merged. If any of them is the presentation
        // marker, only the text and controls are rebound and the artwork is left as it is. An
        // empty list, which covers plain binds and diff changes, runs the full bind.
        if (payloads.contains(PAYLOAD_PRESENTATION)) {
            holder.bindPresentation(getItem(position))
        } else {
            holder.bind(getItem(position))
        }
    }

    // Combina o tipo (32 bits altos) com o id (32 bits baixos) para ids estáveis.
    override fun getItemId(position: Int): Long {
        // For example, ordinal 1 and id 7 give 0x0000000100000007. An id of -1 is masked to
        // 0xffffffff, so its sign bits never spill into the type half.
        val item = getItem(position)
        return (item.type.ordinal.toLong() shl 32) xor (item.id.toLong() and 0xffffffffL)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // The holder is cleared before the Glide request is cancelled. That way any callback still
        // in flight finds boundContent null and changes nothing.
        holder.clear()
        GlideSafety.clear(holder.binding.ivPoster)
        super.onViewRecycled(holder)
    }

    /**
     * count is read at call time. If the list shrinks before a posted runnable runs, bounded caps
     * the range: with 10 items then 6, only 0..5 are notified. If it grows, only the first 10 are
     * refreshed.
     */
    fun refreshPresentation() {
        val count = itemCount
        if (count <= 0) return
        val rv = attachedRecyclerView
        val notify = {
            val bounded = itemCount.coerceAtMost(count)
            if (bounded > 0) {
                notifyItemRangeChanged(0, bounded, PAYLOAD_PRESENTATION)
            }
        }
        // RecyclerView throws when notified while it is computing layout, so in that case the
        // notification is posted. It is skipped if by then the adapter has detached or moved to
        // another RecyclerView.
        if (rv != null && rv.isComputingLayout) {
            rv.post {
                if (attachedRecyclerView === rv) notify()
            }
        } else {
            notify()
        }
    }

    fun setRemoveEnabled(enabled: Boolean) {
        // Does nothing when the value is unchanged. Otherwise the visible cards are refreshed so
        // the remove button, badge margin and spoken hint follow the new state.
        if (removeEnabled == enabled) return
        removeEnabled = enabled
        refreshPresentation()
    }

    /**
     * boundContent is the only per-holder state. The listeners are installed once in init and read
     * it at event time, so they always act on the item bound now and do nothing after clear().
     */
    inner class ViewHolder(val binding: ItemContentBinding) : RecyclerView.ViewHolder(binding.root) {

        private var boundContent: Content? = null

        init {
            // The focus helper's callback and long-press both open the remove dialog. The
            // long-click listener returns its result, so the event is consumed only when the
            // dialog actually opened.
            TvCardFocus.install(binding.root) { showRemoveMenu() }
            binding.root.setOnLongClickListener {
                showRemoveMenu()
            }
            binding.root.setOnClickListener {
                boundContent?.let(onItemClick)
            }
            binding.btnRemoveContent.setOnClickListener {
                boundContent?.let { onRemoveClick?.invoke(it) }
            }
            // Whenever posterFrame is laid out again, live cards recompute their 16:9 height from
            // the new width. Show-all cards keep their fixed poster height.
            binding.posterFrame.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
                val content = boundContent ?: return@addOnLayoutChangeListener
                if (content.type == ContentType.LIVE && !content.isShowAllCard) {
                    updateLiveAspectRatio(right - left)
                }
            }
        }

        fun showRemoveMenu(): Boolean {
            // Returns false, meaning not handled, when nothing is bound, removal is off, there is
            // no callback, or the card is a show-all card.
            val content = boundContent ?: return false
            if (!removeEnabled || onRemoveClick == null || content.isShowAllCard) return false
            AlertDialog.Builder(binding.root.context)
                .setTitle(content.title)
                .setMessage("Remover este conteúdo desta seção?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Remover") { _, _ -> onRemoveClick?.invoke(content) }
                .show()
            return true
        }

        /**
         * The order matters. Identity and text come first, then show-all cards exit early, then
         * shape and presentation are applied, then exactly one artwork path runs: today game,
         * built-in channel drawable, or URL loading. Holders are reused, so each path must undo
         * views that another path changed.
         */
        fun bind(content: Content) {
            boundContent = content
            binding.tvTitle.text = if (content.type == ContentType.MOVIE) {
                MovieVersions.title(content.title)
            } else {
                content.title
            }
            binding.ivPoster.contentDescription = content.title
            binding.root.isFocusable = true
            binding.root.contentDescription = content.title + CatalogLanguageBadge.description(content)

            if (content.isShowAllCard) {
                bindShowAllCard(content)
                return
            }

            applyCardShape(content)
            bindPresentation(content)

            if (isTodayGame(content)) {
                bindGameArtwork(content)
                return
            }

            // Restores the game, crest and poster views that an earlier today-game or show-all
            // bind on this holder may have changed.
            resetGameArtwork()

            val liveIcon = if (content.type == ContentType.LIVE && !isTodayGame(content)) {
                // A null result means there is no built-in artwork for this channel, and the code
                // falls through to URL loading.
                ChannelCardArtwork.drawableFor(content.title, content.categoryName)
            } else {
                null
            }
            if (liveIcon != null) {
                bindLiveChannelArtwork(liveIcon)
                return
            }
            val isLive = content.type == ContentType.LIVE
            val placeholder = if (isLive) {
                ChannelCardArtwork.genericBackground()
            } else {
                R.drawable.placeholder_poster
            }
            val manager = GlideSafety.requestManager(binding.ivPoster)
            // posterUrl is preferred and epgLogo is the second choice. Blank or whitespace-only
            // values count as absent. The banner fallback is only kept for non-live items.
            val logoUrl = content.posterUrl?.trim()?.takeIf { it.isNotBlank() }
                ?: content.epgLogo?.trim()?.takeIf { it.isNotBlank() }
            val bannerFallback = content.bannerUrl?.trim()?.takeIf { !isLive && it.isNotBlank() }
            if (isLive) {
                // Live cards pass both image views and the banner-converted URL, which may be
                // null, to the live loader. The generic-background placeholder above is only used
                // on the non-live branch.
                LiveCardArtworkLoader.bind(
                    binding.ivPoster,
                    binding.ivLiveBackground,
                    logoUrl?.let { ArtworkUrl.banner(it) }
                )
            } else {
                // Clears any live-loader state first, so a holder that last showed a live channel
                // does not keep its logo background.
                LiveCardArtworkLoader.clear(binding.ivPoster, binding.ivLiveBackground)
                val url = logoUrl ?: bannerFallback
                // With no usable URL or no request manager, any pending request is cancelled and
                // the placeholder resource is set directly.
                if (url.isNullOrBlank() || manager == null) {
                    GlideSafety.clear(binding.ivPoster)
                    binding.ivPoster.setImageResource(placeholder)
                } else {
                    val decodeFormat = if (isLive) {
                        ArtworkUrl.liveLogoDecodeFormat()
                    } else {
                        ArtworkUrl.posterDecodeFormat(binding.root.context)
                    }
                    val request = manager.load(ArtworkUrl.poster(url))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(placeholder)
                        .priority(Priority.HIGH)
                        .format(decodeFormat)
                        .dontAnimate()
                    // The fallback chain depends on the URLs. With posterUrl "a" and bannerUrl
                    // "b", the card loads a, then b if a fails, then the placeholder if b fails.
                    // If the banner equals the logo or is missing, a failure goes straight to the
                    // placeholder.
                    val withFallback = if (!isLive && logoUrl != null && bannerFallback != null && bannerFallback != logoUrl) {
                        request.error(
                            manager.load(ArtworkUrl.poster(bannerFallback))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .error(placeholder)
                                .priority(Priority.HIGH)
                                .format(decodeFormat)
                                .dontAnimate()
                                .centerCrop()
                        )
                    } else {
                        request.error(placeholder)
                    }
                    // centerCrop is applied here to the main request. The fallback request sets
                    // its own centerCrop.
                    withFallback.centerCrop().into(binding.ivPoster)
                }
            }
        }

        /**
         * Used by both the full bind and the presentation path. It always uses the non-live width
         * and poster height, shows a text label in place of artwork, hides every badge, progress
         * bar and the remove button, and clears both crests so nothing from a game card stays
         * visible.
         */
        private fun bindShowAllCard(content: Content) {
            binding.tvLanguageBadge.text = ""
            binding.tvLanguageBadge.visibility = View.GONE
            LiveCardArtworkLoader.clear(binding.ivPoster, binding.ivLiveBackground)
            binding.root.isFocusable = true
            binding.root.contentDescription = "Ver todos: ${content.title}"
            updateRailWidth(isLive = false)
            binding.tvTitle.visibility = View.VISIBLE
            binding.ivPoster.setImageDrawable(null)
            // INVISIBLE mantém a área do artwork no layout.
            binding.ivPoster.visibility = View.INVISIBLE
            binding.ivPoster.setPadding(0, 0, 0, 0)
            binding.ivPoster.setBackgroundResource(android.R.color.transparent)
            binding.posterOverlay.visibility = View.GONE
            binding.gameArtworkContainer.visibility = View.VISIBLE
            binding.teamMatchupRow.visibility = View.GONE
            binding.tvSportArtwork.visibility = View.VISIBLE
            binding.tvSportArtwork.text = "VER TODOS  →"
            binding.tvTitle.text = if (content.type == ContentType.MOVIE) {
                MovieVersions.title(content.title)
            } else {
                content.title
            }
            binding.tvBadge.visibility = View.GONE
            binding.tvMeta.text = "Abrir categoria completa"
            binding.tvMeta.visibility = View.VISIBLE
            binding.tvLiveNext.visibility = View.GONE
            binding.epgProgressBar.visibility = View.GONE
            binding.watchProgressBar.visibility = View.GONE
            binding.btnRemoveContent.visibility = View.GONE
            // The height is reset because a live card bound earlier may have left the 16:9 height
            // on this reused frame.
            binding.posterFrame.layoutParams = binding.posterFrame.layoutParams.apply {
                height = binding.root.resources.getDimensionPixelSize(R.dimen.card_poster_height)
            }
            clearCrest(binding.ivHomeCrest, binding.tvHomeCrestFallback)
            clearCrest(binding.ivAwayCrest, binding.tvAwayCrestFallback)
        }

        private fun bindGameArtwork(content: Content) {
            // Computed before the reset. A built-in sport drawable wins over the poster URL. The
            // game container is hidden, so the crest row does not show on these cards.
            val sportIcon = ChannelCardArtwork.drawableForTodayGame(
                content.channelName,
                content.epgNowTitle,
                content.title
            )
            resetGameArtwork()
            binding.posterOverlay.visibility = View.GONE
            binding.gameArtworkContainer.visibility = View.GONE
            binding.ivPoster.visibility = View.VISIBLE
            val posterUrl = content.posterUrl?.trim()?.takeIf { it.isNotBlank() }
            LiveCardArtworkLoader.bind(
                binding.ivPoster,
                binding.ivLiveBackground,
                sportIcon ?: posterUrl?.let { ArtworkUrl.banner(it) }
            )
        }

        private fun bindCrest(
            contentId: Int,
            team: String?,
            badgeUrl: String?,
            imageView: ImageView,
            fallbackLabel: TextView
        ) {
            GlideSafety.clear(imageView)
            imageView.setImageDrawable(null)
            fallbackLabel.visibility = View.VISIBLE
            fallbackLabel.text = TodayGamesPolicy.teamInitials(team.orEmpty())
            val url = badgeUrl?.trim()
            if (url.isNullOrBlank() || !url.startsWith("https://", ignoreCase = true)) {
                return
            }
            val manager = GlideSafety.requestManager(imageView) ?: return
            manager.load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .dontAnimate()
                .fitCenter()
                .listener(
                    object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (boundContent?.id == contentId) fallbackLabel.visibility = View.VISIBLE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            if (boundContent?.id == contentId) fallbackLabel.visibility = View.GONE
                            return false
                        }
                    }
                )
                .into(imageView)
        }

        /**
         * Leaves the empty label visible, matching the state before any crest loads.
         */
        private fun clearCrest(imageView: ImageView, fallbackLabel: TextView) {
            GlideSafety.clear(imageView)
            imageView.setImageDrawable(null)
            fallbackLabel.text = ""
            fallbackLabel.visibility = View.VISIBLE
        }

        /**
         * Returns the game views to their default: container hidden, matchup row visible for its
         * next use, sport label hidden, poster shown, crests cleared.
         */
        private fun resetGameArtwork() {
            binding.gameArtworkContainer.visibility = View.GONE
            binding.teamMatchupRow.visibility = View.VISIBLE
            binding.tvSportArtwork.visibility = View.GONE
            binding.ivPoster.visibility = View.VISIBLE
            clearCrest(binding.ivHomeCrest, binding.tvHomeCrestFallback)
            clearCrest(binding.ivAwayCrest, binding.tvAwayCrestFallback)
        }

        private fun bindLiveChannelArtwork(
            @DrawableRes drawableRes: Int
        ) {
            binding.gameArtworkContainer.visibility = View.GONE
            binding.posterOverlay.visibility = View.GONE
            // Uses the same loader as URL-based live cards, so clearing it later works the same
            // way for both.
            LiveCardArtworkLoader.bind(binding.ivPoster, binding.ivLiveBackground, drawableRes)
        }

        private fun updateLiveAspectRatio(widthPx: Int) {
            // A width of zero, as before the first layout, is ignored. For example, 320px gives
            // 180px, and 1px gives 0.5625, which rounds to 1. coerceAtLeast keeps the height at 1
            // or more.
            if (widthPx <= 0) return
            val targetHeight = (widthPx * 9f / 16f).roundToInt().coerceAtLeast(1)
            // Layout params are only reassigned when the height changes. Each assignment triggers
            // a new layout, which fires the posterFrame listener again, so the equality check is
            // what ends that cycle.
            if (binding.posterFrame.layoutParams.height != targetHeight) {
                binding.posterFrame.layoutParams = binding.posterFrame.layoutParams.apply {
                    height = targetHeight
                }
            }
        }

        private fun updateRailWidth(isLive: Boolean) {
            val targetWidth = binding.root.resources.getDimensionPixelSize(
                if (isLive) R.dimen.tv_card_width else R.dimen.card_width
            )
            // As with the height, only a real change reassigns the params, so an unchanged width
            // causes no extra layout.
            if (binding.root.layoutParams.width != targetWidth) {
                binding.root.layoutParams = binding.root.layoutParams.apply { width = targetWidth }
            }
        }

        private fun applyCardShape(content: Content) {
            val isLive = content.type == ContentType.LIVE
            val res = binding.root.resources
            updateRailWidth(isLive)
            binding.ivPoster.visibility = View.VISIBLE

            if (isLive) {
                // Uses the card-width dimension as a first guess before the real layout. The
                // posterFrame listener corrects it once the actual width is known.
                updateLiveAspectRatio(res.getDimensionPixelSize(R.dimen.tv_card_width))
            } else {
                binding.posterFrame.layoutParams = binding.posterFrame.layoutParams.apply {
                    height = res.getDimensionPixelSize(R.dimen.card_poster_height)
                }
            }

            binding.ivPoster.apply {
                // Live logos are fitted without cropping, while posters fill the frame. Padding
                // and background are reset because a show-all bind also changes them.
                scaleType = if (isLive) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                setPadding(0, 0, 0, 0)
                setBackgroundResource(android.R.color.transparent)
            }
            // The overlay is only shown on movie and series posters that are not today's games.
            binding.posterOverlay.visibility = if (isLive || isTodayGame(content)) View.GONE else View.VISIBLE
        }

        fun bindPresentation(content: Content) {
            // Sets boundContent itself because the payload path calls this method without bind. It
            // rebinds only what depends on removeEnabled, the providers or the clock, never the
            // artwork.
            boundContent = content
            if (content.isShowAllCard) {
                bindShowAllCard(content)
                return
            }
            val isLive = content.type == ContentType.LIVE
            binding.tvTitle.visibility = View.VISIBLE
            binding.tvBadge.visibility = View.VISIBLE
            binding.tvBadge.text = badgeProvider?.invoke(content) ?: badgeLabel(content.type)
            val languageLabel = CatalogLanguageBadge.label(content)
            binding.tvLanguageBadge.text = languageLabel.orEmpty()
            binding.tvLanguageBadge.visibility = if (languageLabel == null) View.GONE else View.VISIBLE
            (binding.tvLanguageBadge.layoutParams as android.view.ViewGroup.MarginLayoutParams).marginStart =
                ((if (removeEnabled && onRemoveClick != null) 48 else 8) * binding.root.resources.displayMetrics.density).toInt()
            binding.tvMeta.visibility = View.VISIBLE
            binding.tvMeta.text = if (isTodayGame(content)) {
                TodayGamesPolicy.cardMeta(content)
            } else {
                cardMeta(content)
            }

            // The channel name of a today's game takes priority over the next-program line. The
            // row is hidden when both are null or blank.
            val nextProgram = if (isLive) LiveEpgPresentation.nextLine(content) else null
            val gameChannel = if (isTodayGame(content)) TodayGamesPolicy.channelName(content) else null
            binding.tvLiveNext.visibility = if (gameChannel.isNullOrBlank() && nextProgram.isNullOrBlank()) View.GONE else View.VISIBLE
            binding.tvLiveNext.text = gameChannel?.takeIf { it.isNotBlank() }
                ?: nextProgram?.takeIf { it.isNotBlank() }.orEmpty()

            // The EPG percent depends on the current time, so the bar only moves forward when the
            // card is rebound or refreshPresentation runs.
            val epgPercent = epgProgressPercent(content)
            binding.epgProgressBar.visibility = if (isLive && epgPercent != null) View.VISIBLE else View.GONE
            binding.epgProgressBar.progress = epgPercent ?: 0

            // Watch progress is dropped for live items even if the provider returns a value.
            val watchPercent = progressProvider?.invoke(content)?.takeIf { !isLive }
            binding.watchProgressBar.visibility = if (watchPercent != null) View.VISIBLE else View.GONE
            binding.watchProgressBar.progress = watchPercent ?: 0

            binding.btnRemoveContent.visibility =
                if (removeEnabled && onRemoveClick != null) View.VISIBLE else View.GONE
            binding.root.contentDescription = content.title + CatalogLanguageBadge.description(content) +
                if (removeEnabled && onRemoveClick != null) ". Segure OK ou pressione Menu para remover." else ""

            // In a layout where the title sits inside posterFrame, live cards show artwork only.
            // Every text row set above is hidden again here.
            if (isLive && binding.tvTitle.parent === binding.posterFrame) {
                binding.tvTitle.visibility = View.GONE
                binding.tvMeta.visibility = View.GONE
                binding.tvLiveNext.visibility = View.GONE
                binding.tvBadge.visibility = View.GONE
            }
        }

        fun clear() {
            // Nulling boundContent makes pending listeners and dialogs that check it do nothing.
            // The other views are fully set again on the next bind.
            boundContent = null
            LiveCardArtworkLoader.clear(binding.ivPoster, binding.ivLiveBackground)
            binding.tvBadge.visibility = View.VISIBLE
            binding.tvMeta.visibility = View.VISIBLE
            binding.tvLiveNext.visibility = View.GONE
            binding.epgProgressBar.visibility = View.GONE
            resetGameArtwork()
        }
    }

    /**
     * The when is exhaustive, so a new ContentType value will not compile until it gets a label
     * here. This label is only used when no badgeProvider is given.
     */
    private fun badgeLabel(type: ContentType): String = when (type) {
        ContentType.MOVIE -> "FILME"
        ContentType.SERIES -> "SÉRIE"
        ContentType.LIVE -> "AO VIVO"
    }

    private fun cardMeta(content: Content): String {
        if (content.type == ContentType.LIVE) {
            // Live cards show the current EPG line, and year and rating are not used.
            return LiveEpgPresentation.nowLine(content)
        }
        val parts = listOfNotNull(
            content.displayYear.takeIf { it > 0 }?.toString(),
            content.rating?.takeIf { it.isNotBlank() && it != "0" }
        )
        // For example, year 2020 and rating "7.5" give "2020  •  7.5". A year of 0 and a rating of
        // "0" are both dropped, so the text falls back to the category name, or to an empty string
        // when there is none.
        return parts.joinToString("  •  ").ifBlank { content.categoryName.orEmpty() }
    }

    companion object {
        private const val PAYLOAD_PRESENTATION = "presentation"
        private const val TODAY_GAMES_CATEGORY = "ZALREVAN | JOGOS DE HOJE"

        /**
         * Both checks are needed: an entry with no sourceStreamId is not treated as a game even
         * when it is in this category. The category name is compared ignoring case.
         */
        private fun isTodayGame(content: Content): Boolean =
            content.sourceStreamId != null &&
                content.categoryName.equals(TODAY_GAMES_CATEGORY, ignoreCase = true)

        /**
         * Returns null when either bound is missing, when end is not after start, or when now is
         * outside the programme. With start 1000, end 5000 and now 2000, the result is (1000 /
         * 4000) × 100 = 25.
         */
        private fun epgProgressPercent(content: Content): Int? {
            val start = content.epgNowStartMs ?: return null
            val end = content.epgNowEndMs ?: return null
            if (end <= start) return null
            val now = System.currentTimeMillis()
            if (now < start || now >= end) return null
            return (((now - start).toDouble() / (end - start)) * 100).toInt().coerceIn(0, 100)
        }

        private val CONTENT_DIFF = object : DiffUtil.ItemCallback<Content>() {
            // Identity uses id plus type, the same pair the stable ids are built from, so the two
            // never disagree.
            override fun areItemsTheSame(oldItem: Content, newItem: Content): Boolean =
                oldItem.id == newItem.id && oldItem.type == newItem.type

            // Content equality decides whether an item changed. Since no change payload is
            // produced, any change leads to a full bind.
            override fun areContentsTheSame(oldItem: Content, newItem: Content): Boolean =
                oldItem == newItem
        }
    }
}
