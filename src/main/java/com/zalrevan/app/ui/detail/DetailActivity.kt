/*
 * Shows the detail screen for a movie, series or live channel. It first builds the screen from the
 * intent extras of the card that was clicked, then replaces that provisional Content with the
 * server-reconciled and enriched version once loadAuthoritativeMetadata finishes. Series go on to
 * load their seasons into an episode list. Live channels show a now/next programme guide instead.
 * The play button and episode rows both end in a PlayerActivity launch with a compacted episode
 * queue and shared content extras, guarded by playRequestJob and NavigationGate. The preloaded
 * media URL is owned across the lifecycle, and playerLaunchInProgress decides whether onStop and
 * onDestroy release it or leave it warm for the player.
 */
package com.zalrevan.app.ui.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentAdapter
import com.zalrevan.app.adapter.EpisodeAdapter
import com.zalrevan.app.data.ContentRepository
import com.zalrevan.app.data.EpisodeProgressStore
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.databinding.ActivityDetailBinding
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.model.Episode
import com.zalrevan.app.model.Season
import com.zalrevan.app.ui.player.PlaybackEngine
import com.zalrevan.app.ui.player.PlayerActivity
import com.zalrevan.app.ui.trial.PlaybackEntitlement
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.GlideSafety
import com.zalrevan.app.util.IntentPayloadLimiter
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.NavigationGate
import com.zalrevan.app.util.PerformanceTrace
import com.zalrevan.app.util.PlaybackQueueLimiter
import com.zalrevan.app.util.SafeActivityLauncher
import com.zalrevan.app.util.TvActivity
import com.zalrevan.app.util.TvCardFocus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds one detail screen's state: the current Content, the loaded seasons, the background jobs
 * and the preloaded media URL, all confined to the main thread through lifecycleScope.
 */
class DetailActivity : TvActivity() {
    private lateinit var binding: ActivityDetailBinding
    private val repository = ContentRepository()
    private lateinit var watchProgressStore: WatchProgressStore
    private lateinit var myListStore: MyListStore
    /**
     * Assigned in onCreate before anything reads it, then replaced after reconciliation and again
     * after enrichment; helpers that may run early check isInitialized first.
     */
    private lateinit var currentContent: Content
    /**
     * Reconciliation and enrichment job; cancelled when the player or another detail screen is
     * opened, so enrichment can be cut short.
     */
    private var metadataJob: Job? = null
    /**
     * Set only when the server rejects the navigation card; both launch paths then refuse playback
     * and show a toast.
     */
    private var identityRejected: Boolean = false
    /**
     * Stays empty until getSeasons returns; enrichment swaps in a new list instead of editing the
     * old one, so code holding the previous list is not affected.
     */
    private var seasons: List<Season> = emptyList()
    private var currentSeasonEpisodes: List<Episode> = emptyList()
    private var episodeAdapter: EpisodeAdapter? = null
    /**
     * A position in seasons, not a season number; season numbers may start at 1 or skip values.
     */
    private var currentSeasonIndex: Int = 0
    private var episodesJob: Job? = null
    private var seasonEnrichmentJob: Job? = null
    /**
     * Season numbers already sent for enrichment; add returns false for a repeat, so each season
     * is requested once unless a failure removes it again.
     */
    private val requestedTmdbSeasons = mutableSetOf<Int>()
    private var similarJob: Job? = null
    private var epgJob: Job? = null
    private var similarAdapter: ContentAdapter? = null
    // Set while the player is being opened so the preloaded media survives onStop.
    private var playerLaunchInProgress = false
    /**
     * Stays null for live channels, so experienceDetails?.update does nothing for them.
     */
    private var experienceDetails: ExperienceDetails? = null
    /**
     * Single-flight guard: a new play request is ignored while this job is still active.
     */
    internal var playRequestJob: Job? = null
    /**
     * The URL last handed to PlaybackEngine.preload; it is abandoned when a different URL replaces
     * it, or on stop and destroy unless the player is being opened.
     */
    private var preloadedMediaUrl: String? = null
    /**
     * Public signal for waiters; it is completed immediately for live channels or negative ids,
     * and otherwise by the metadata job on rejection, after reconciliation, or on failure, always
     * behind an isCompleted check.
     */
    val identityReady: CompletableDeferred<Unit> = CompletableDeferred()
    /**
     * Lazy, so the store is built on first access after the activity exists rather than while its
     * fields are initialised.
     */
    private val episodeHistory: EpisodeProgressStore by lazy { EpisodeProgressStore(this) }

    /**
     * Order matters here: currentContent must exist before setupSimilarContents and
     * updateMyListButton read it, and the click listeners are set before metadata loading can
     * finish.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        watchProgressStore = WatchProgressStore(this)
        myListStore = MyListStore(this)

        // -1 marks a missing id; the later id >= 0 check then skips server reconciliation.
        val id = intent.getIntExtra("content_id", -1)
        // The type is compared literally against "SERIES" and "LIVE" below, so it must be
        // uppercase; rawType stores a lowercased copy for Content.
        val typeStr = intent.getStringExtra("content_type") ?: "MOVIE"
        val title = intent.getStringExtra("content_title") ?: ""
        val description = intent.getStringExtra("content_description") ?: ""
        val year = intent.getIntExtra("content_year", 0)
        val rating = intent.getStringExtra("content_rating") ?: ""
        val poster = intent.getStringExtra("content_poster") ?: ""
        val banner = intent.getStringExtra("content_banner") ?: ""
        val videoUrlParam = intent.getStringExtra("content_video_url") ?: ""
        val categoryName = intent.getStringExtra("content_category_name") ?: ""
        val duration = intent.getStringExtra("content_duration") ?: ""
        // Non-positive ids become null, so the -1 default means there is no TMDB id.
        val tmdbId = intent.getIntExtra("content_tmdb_id", -1).takeIf { it > 0 }
        val addedAt = intent.getStringExtra("content_added_at")?.takeIf { it.isNotBlank() }
        // A year of 0 becomes null in Content, while the year label below shows an empty string
        // for it.
        val displayYear = year.takeIf { it > 0 }
        val displayDuration = duration.takeIf { it.isNotBlank() }
        // A missing extra makes Gson return null, and malformed JSON throws inside runCatching, so
        // either case leaves movieVersions null.
        val passedVersions = runCatching {
            Gson().fromJson(intent.getStringExtra("movie_versions"), Array<Content>::class.java)?.toList()
        }.getOrNull()

        // A provisional card built only from the navigation extras; playback and metadata code
        // later replace it.
        currentContent = Content(
            id = id,
            title = title,
            description = description,
            posterUrl = poster,
            bannerUrl = banner,
            year = displayYear,
            rating = rating,
            videoUrl = videoUrlParam,
            categoryName = categoryName,
            duration = displayDuration,
            tmdbId = tmdbId,
            addedAt = addedAt,
            streamKind = typeStr.lowercase(),
            movieVersions = passedVersions
        )
        // When the caller gave no start time, now is used, so the trace reports the screen as
        // visible immediately.
        val navigationStartedAt = intent.getLongExtra(EXTRA_NAVIGATION_STARTED_AT, PerformanceTrace.now())
        // Defaults to the start time, so a missing value logs 0ms; coerceAtLeast also clamps
        // negative gaps, such as a resolve time earlier than the start, to 0.
        val urlResolvedAt = intent.getLongExtra(EXTRA_URL_RESOLVED_AT, navigationStartedAt)
        PerformanceTrace.mark("detail_activity_visible", navigationStartedAt)
        PerformanceTrace.event("detail_url_resolution", "elapsed=${(urlResolvedAt - navigationStartedAt).coerceAtLeast(0L)}ms")

        // Called after currentContent is set, because the initial similar-content request reads
        // it.
        setupSimilarContents()

        binding.tvDetailTitle.text = title
        binding.tvYear.text = if (year > 0) year.toString() else ""
        binding.tvRating.text = rating
        showDuration(duration)

        setupSynopsis(description)
        // GlideSafety may return null, and then no artwork is requested. The banner is preferred,
        // and the poster is used only when the banner is empty, through the detailPoster variant.
        val detailGlide = GlideSafety.requestManager(binding.ivDetailBanner)
        if (banner.isNotEmpty() && detailGlide != null) {
            detailGlide
                .load(ArtworkUrl.detail(banner))
                .centerCrop()
                .into(binding.ivDetailBanner)
        } else if (poster.isNotEmpty() && detailGlide != null) {
            detailGlide
                .load(ArtworkUrl.detailPoster(poster))
                .centerCrop()
                .into(binding.ivDetailBanner)
        }

        val isSeries = typeStr == "SERIES"
        val isLive = typeStr == "LIVE"
        // Only movies are preloaded here, and only when ScreenApiGateway is disabled; a blank URL
        // is ignored inside preloadMedia.
        if (!ScreenApiGateway.enabled && !isSeries && !isLive) {
            preloadMedia(videoUrlParam)
        }
        if (isSeries) {
            binding.tvType.text = "Série"
            // Series start with play disabled; setupSeasons enables it once episodes exist.
            binding.btnPlayDetail.isEnabled = false
        } else {
            binding.tvType.text = if (isLive) {
                "Ao Vivo"
            } else {
                "Filme"
            }
            binding.seasonSection.visibility = View.GONE
        }

        // Live channels skip the series and metadata paths and only fetch a programme guide.
        if (isLive) loadLiveProgrammeGuide(id)

        // Live TV has no persistent library controls.
        binding.btnMyList.visibility = if (isLive) View.GONE else View.VISIBLE
        updateMyListButton()
        // Toggles using whatever currentContent is at click time, so after enrichment the detailed
        // card is saved.
        binding.btnMyList.setOnClickListener {
            myListStore.toggle(currentContent)
            updateMyListButton()
        }

        if (!isLive) {
            // Built only for non-live content; the metadata job feeds it the enriched card through
            // update.
            experienceDetails = ExperienceDetails(this, binding)
        }

        binding.btnBack.setOnClickListener { finish() }

        binding.btnPlayDetail.setOnClickListener {
            // Ignore repeats while a play request is still running.
            if (playRequestJob?.isActive == true) return@setOnClickListener
            // Launched in lifecycleScope so the request is cancelled if the activity is destroyed
            // mid-resolution.
            playRequestJob = lifecycleScope.launch {
                runPlayRequest()
            }
        }

        // Non-live cards with a real id are reconciled with the server; everything else completes
        // identityReady at once so waiters never hang.
        if (!isLive && id >= 0) {
            loadAuthoritativeMetadata()
        } else {
            identityReady.complete(Unit)
        }

        // Posted so focus is chosen after the first layout pass. For a series the play button is
        // still disabled, so focus lands on My List, or on Back for live channels.
        binding.root.post {
            if (isFinishing || isDestroyed) return@post
            if (binding.btnPlayDetail.isEnabled) binding.btnPlayDetail.requestFocus()
            else if (binding.btnMyList.isShown) binding.btnMyList.requestFocus()
            else binding.btnBack.requestFocus()
        }
    }

    /**
     * Shows the spinner, hides the unavailable message and replaces any earlier guide request for
     * the same screen.
     */
    private fun loadLiveProgrammeGuide(streamId: Int) {
        binding.epgSection.visibility = View.VISIBLE
        binding.progressEpg.visibility = View.VISIBLE
        binding.tvEpgUnavailable.visibility = View.GONE
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            // Cancellation is rethrown so the coroutine stops normally; any other failure is
            // logged and treated like an empty guide.
            val snapshot = try {
                repository.getLiveEpgSnapshot(streamId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("detail_epg_failed", error, "stream=$streamId")
                null
            }
            // The activity may have finished while the request was suspended, so views are not
            // touched then.
            if (isFinishing || isDestroyed) return@launch
            binding.progressEpg.visibility = View.GONE
            val now = snapshot?.nowTitle?.trim().orEmpty()
            val next = snapshot?.nextTitle?.trim().orEmpty()
            // Only when both titles are blank is the unavailable message shown; one title alone
            // still renders its row.
            if (now.isBlank() && next.isBlank()) {
                binding.tvEpgUnavailable.visibility = View.VISIBLE
                return@launch
            }
            binding.tvEpgNowLabel.visibility = if (now.isNotBlank()) View.VISIBLE else View.GONE
            binding.tvEpgNow.visibility = if (now.isNotBlank()) View.VISIBLE else View.GONE
            binding.tvEpgNow.text = now
            binding.tvEpgNextLabel.visibility = if (next.isNotBlank()) View.VISIBLE else View.GONE
            binding.tvEpgNext.visibility = if (next.isNotBlank()) View.VISIBLE else View.GONE
            binding.tvEpgNext.text = next
            val start = snapshot?.nowStartMs
            val end = snapshot?.nowEndMs
            // Progress is the elapsed share of the current programme. For start 1000, end 5000 and
            // now 3000, it is 2000 / 4000 * 100 = 50. Times before start clamp to 0 and times
            // after end clamp to 100. A missing bound, or end <= start, gives null, which hides
            // the bar.
            val progress = if (start != null && end != null && end > start) {
                (((System.currentTimeMillis() - start).toDouble() / (end - start).toDouble()) * 100)
                    .toInt().coerceIn(0, 100)
            } else {
                null
            }
            binding.progressEpgProgramme.visibility = if (progress != null) View.VISIBLE else View.GONE
            binding.progressEpgProgramme.progress = progress ?: 0
        }
    }

    /**
     * Resolves what the play button should start and opens the player. Series with loaded seasons
     * are delegated to launchSelectedEpisode; movies are resolved through the server, and live
     * channels use their own content.
     */
    internal suspend fun launchSelectedContent() {
        if (!PlaybackEntitlement.allowFromCatalog(this)) return
        val content = currentContent
        val isSeries = content.type == ContentType.SERIES
        val isLive = content.type == ContentType.LIVE
        if (identityRejected) {
            Toast.makeText(this, "Este card foi atualizado no servidor. Volte à Home e tente novamente.", Toast.LENGTH_LONG).show()
            return
        }

        // Picks the in-progress episode (position > 0, not completed) updated most recently, else
        // the first uncompleted episode, else the first one. For example, with E2 at 10 min and E5
        // at 3 min but E5 touched later, E5 wins.
        if (isSeries && seasons.isNotEmpty()) {
            val allEpisodes = seasons.flatMap { it.episodes }
            val inProgress = allEpisodes
                .filter { episode ->
                    val progress = episodeHistory.get(content, episode)
                    !progress.completed && progress.positionMs > 0
                }
                .maxByOrNull { episodeHistory.get(content, it).updatedAt }
            val episode = inProgress
                ?: allEpisodes.firstOrNull { !episodeHistory.get(content, it).completed }
                ?: allEpisodes.firstOrNull()
            if (episode != null) {
                val seasonIndex = seasons.indexOfFirst { it.number == episode.season }
                // Switches the visible season so the list matches the episode being played.
                if (seasonIndex >= 0 && currentSeasonIndex != seasonIndex) showSeason(seasonIndex)
                launchSelectedEpisode(episode)
                return
            }
        }

        // Waits for pending progress writes so the saved position reflects a player session that
        // has just ended.
        watchProgressStore.awaitPendingWrites()
        // Live channels never resume, so their saved progress is ignored.
        val existingProgress = if (isLive) null else watchProgressStore.get(content)
        // Series that reach this point use the first episode of the current season, which is empty
        // when no seasons loaded. Movies gather every version of the card and of the saved
        // progress, pick the one whose id equals the saved selectedVersionId (or saved id), fall
        // back to the card itself, and ask the server for its URL.
        val url = when {
            isSeries -> currentSeasonEpisodes.firstOrNull()?.videoUrl.orEmpty()
            else -> repository.resolvePlaybackFromServer(
                content = MovieVersions.members(content)
                    .plus(existingProgress?.content?.let(MovieVersions::members).orEmpty())
                    .firstOrNull { candidate ->
                        candidate.id == (existingProgress?.content?.selectedVersionId ?: existingProgress?.content?.id)
                    } ?: content
            ).orEmpty()
        }
        // For a series, a non-blank saved URL overrides the first-episode guess.
        val resolvedUrl = if (isSeries) existingProgress?.videoUrl.takeUnless { it.isNullOrBlank() } ?: url else url
        // Finds the resolved URL in the current season for the queue position; a URL from another
        // season falls back to 0.
        val episodeIndex = if (isSeries) currentSeasonEpisodes.indexOfFirst { it.videoUrl == resolvedUrl }.coerceAtLeast(0) else 0
        // Multi-version movies get the MovieVersions title; otherwise the saved playback title
        // wins, then the episode title, then the card title.
        val title = when {
            (content.type == ContentType.MOVIE && (content.movieVersions ?: emptyList()).size > 1) ->
                MovieVersions.title(content.title)
            else -> existingProgress?.playbackTitle
                ?: if (isSeries) {
                    currentSeasonEpisodes.getOrNull(episodeIndex)?.title ?: content.title
                } else {
                    content.title
                }
        }
        if (resolvedUrl.isBlank()) {
            if (!PlaybackEntitlement.allowFromCatalog(this)) return
            Toast.makeText(
                this,
                "Não foi possível abrir este conteúdo agora. Tente novamente.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // NavigationGate rejects a second navigation that overlaps this one, and the method
        // returns without opening anything.
        if (!NavigationGate.tryAcquire("player")) return
        val clickStartTimestamp = PerformanceTrace.now()
        // Cancels background jobs before the launch so the network is left to playback; this also
        // stops any unfinished enrichment.
        cancelNonessentialNetworkWork()
        // Set before launching so onStop, which runs as the player covers this screen, keeps the
        // preload alive.
        playerLaunchInProgress = true
        // Only series get a queue, compacted around the current index by PlaybackQueueLimiter;
        // movies and live channels send none.
        val compactQueue = if (isSeries && currentSeasonEpisodes.isNotEmpty()) {
            PlaybackQueueLimiter.compact(
                urls = currentSeasonEpisodes.map { it.videoUrl ?: "" },
                titles = currentSeasonEpisodes.map { it.title },
                currentIndex = episodeIndex,
            )
        } else {
            null
        }
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("extra_video_url", IntentPayloadLimiter.url(resolvedUrl))
            putExtra("extra_title", IntentPayloadLimiter.title(title))
            putExtra("extra_start_position", existingProgress?.positionMs ?: 0L)
            putExtra("extra_click_started_at", clickStartTimestamp)
            // Both timestamps are the same value taken after URL resolution, so the player records
            // zero resolution time for this path.
            putExtra("extra_url_resolved_at", clickStartTimestamp)
            // Adds the shared content extras that describe the card, its versions and its type.
            addContentExtras(this)

            if (compactQueue != null) {
                putExtra("extra_episode_urls", compactQueue.urls.toTypedArray())
                putExtra("extra_episode_titles", compactQueue.titles.toTypedArray())
                putExtra("extra_current_index", compactQueue.currentIndex)
            }
        }
        // A true result means the player intent was started; false resets the launch flag so
        // onStop will release the preload again.
        if (SafeActivityLauncher.launch(
                source = this,
                intent = intent,
                action = "detail_player_launch",
                oversizedExtras = listOf("extra_episode_urls", "extra_episode_titles", "extra_current_index"),
            )) {
            // Passing 0, 0 turns off the activity transition animation.
            overridePendingTransition(0, 0)
        } else {
            playerLaunchInProgress = false
            showTransientError("Não foi possível abrir o player. Tente novamente.")
        }
    }

    /**
     * Asks the server to confirm the navigation card, then enriches it and refreshes every view
     * that shows card fields.
     */
    private fun loadAuthoritativeMetadata() {
        metadataJob?.cancel()
        metadataJob = lifecycleScope.launch {
            try {
                val navigationCard = currentContent
                val reconciled = repository.reconcileContentIdentity(navigationCard)
                // A null result means the card no longer matches the server: playback is blocked,
                // the preload is dropped, RESULT_CANCELED is set and the screen closes.
                if (reconciled == null) {
                    identityRejected = true
                    if (!identityReady.isCompleted) identityReady.complete(Unit)
                    binding.btnPlayDetail.isEnabled = false
                    PlaybackEngine.abandonPreload(preloadedMediaUrl)
                    preloadedMediaUrl = null
                    showTransientError(
                        "Este card não corresponde mais ao conteúdo atual do servidor. Atualize o catálogo."
                    )
                    setResult(RESULT_CANCELED)
                    finish()
                    return@launch
                }
                // When the server maps the card to a different id or title, the old preload is
                // dropped and the reconciled card is used; passed versions are kept if the server
                // sent none.
                if (reconciled.id != navigationCard.id || reconciled.title != navigationCard.title) {
                    PlaybackEngine.abandonPreload(preloadedMediaUrl)
                    preloadedMediaUrl = null
                    currentContent = reconciled.copy(
                        movieVersions = reconciled.movieVersions ?: navigationCard.movieVersions
                    )
                    // Preloads the reconciled URL only when ScreenApiGateway is disabled, matching
                    // the rule used in onCreate.
                    if (!ScreenApiGateway.enabled) {
                        val resolvedUrl = ContentRepository.resolvePlaybackUrl(reconciled)
                        preloadMedia(resolvedUrl)
                    }
                }
                // Seasons are loaded with the reconciled id, so they follow any server remapping,
                // and they load alongside enrichment.
                if (reconciled.type == ContentType.SERIES) loadEpisodes(reconciled.id)
                // identityReady completes before the slower enrichment call, so waiters only
                // depend on reconciliation.
                if (!identityReady.isCompleted) identityReady.complete(Unit)
                // Enriched fields win, but versions and group fall back to what currentContent
                // already held when the details lack them.
                val detailed = repository.enrichContentDetails(reconciled)
                currentContent = detailed.copy(
                    movieVersions = detailed.movieVersions ?: currentContent.movieVersions,
                    movieGroup = detailed.movieGroup ?: currentContent.movieGroup,
                )
                experienceDetails?.update(currentContent)
                // Keep the detail-based My List entry aligned when the lightweight
                // card was only a navigation payload.
                myListStore.replaceIfPresent(detailed)
                updateMyListButton()
                // Cards with more than one movie version show the MovieVersions title instead of
                // the plain one.
                binding.tvDetailTitle.text = if ((currentContent.movieVersions ?: emptyList()).size > 1) {
                    MovieVersions.title(detailed.title)
                } else {
                    detailed.title
                }
                binding.tvYear.text = detailed.displayYear.takeIf { it > 0 }?.toString().orEmpty()
                // A rating of "0" is treated as missing and shows as empty.
                binding.tvRating.text = detailed.rating?.takeIf { it.isNotBlank() && it != "0" }.orEmpty()
                showDuration(detailed.duration.orEmpty())
                setupSynopsis(detailed.description.orEmpty())
                // The banner is preferred and the poster is the fallback; when both are blank the
                // artwork set earlier stays.
                detailed.bannerUrl?.takeIf { it.isNotBlank() }?.let {
                    GlideSafety.requestManager(binding.ivDetailBanner)?.load(ArtworkUrl.detail(it))?.centerCrop()?.into(binding.ivDetailBanner)
                } ?: detailed.posterUrl?.takeIf { it.isNotBlank() }?.let {
                    GlideSafety.requestManager(binding.ivDetailBanner)?.load(ArtworkUrl.detailPoster(it))?.centerCrop()?.into(binding.ivDetailBanner)
                }
                // Reloads similar items for the enriched card; it runs inside metadataJob, so
                // opening the player cancels it. The first load, for the navigation card, is
                // cancelled so that its later answer cannot replace this one.
                similarJob?.cancel()
                showSimilarContents()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the provisional navigation card stays in use, and identityReady still
                // completes so waiters continue.
                PerformanceTrace.error("detail_metadata_failed", error)
                if (!identityReady.isCompleted) identityReady.complete(Unit)
            }
        }
    }


    /**
     * Builds a horizontal list tuned for a small row: prefetch 2, a view cache of 2, no item
     * animations. It then loads the first results using the navigation card.
     */
    private fun setupSimilarContents() {
        similarAdapter = ContentAdapter(
            onItemClick = ::openSimilarContent,
        )
        binding.rvSimilar.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false,
        ).apply {
            initialPrefetchItemCount = 2
            recycleChildrenOnDetach = true
        }
        binding.rvSimilar.adapter = similarAdapter
        binding.rvSimilar.itemAnimator = null
        binding.rvSimilar.setItemViewCacheSize(2)
        binding.rvSimilar.setHasFixedSize(true)
        similarJob?.cancel()
        similarJob = lifecycleScope.launch {
            try {
                showSimilarContents()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("detail_similar_job_failed", error)
                // An unexpected failure hides the whole section instead of leaving it empty.
                binding.similarSection.visibility = View.GONE
            }
        }
    }

    /**
     * Used by both the initial load and the post-enrichment reload; it returns early when the
     * adapter or currentContent is not ready yet.
     */
    private suspend fun showSimilarContents() {
        val adapter = similarAdapter ?: return
        if (!::currentContent.isInitialized) return
        val current = currentContent
        try {
            val similar = repository.getSimilarContents(
                content = current,
                limit = SIMILAR_CONTENT_LIMIT,
            )
            // Results that arrive after the screen starts closing are dropped.
            if (isFinishing || isDestroyed) return
            adapter.submitList(similar)
            // The section is shown only when the list has at least one item.
            binding.similarSection.visibility = if (similar.isEmpty()) View.GONE else View.VISIBLE
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            PerformanceTrace.error("detail_similar_failed", error)
            if (!isFinishing && !isDestroyed) binding.similarSection.visibility = View.GONE
        }
    }

    /**
     * Opens another detail screen for a similar card, writing the same extra keys onCreate reads,
     * with each value trimmed by IntentPayloadLimiter.
     */
    internal fun openSimilarContent(content: Content) {
        if (!NavigationGate.tryAcquire("details")) return
        // Stops this screen's background jobs before navigating away; the EPG and play jobs are
        // not included.
        cancelNonessentialNetworkWork()
        val clickStartTimestamp = PerformanceTrace.now()
        val navigationCard = ContentRepository.resolveKnownContentIdentity(content)
        // No URL is passed when ScreenApiGateway is enabled, which matches onCreate preloading
        // only when it is disabled.
        val videoUrl = if (ScreenApiGateway.enabled) "" else ContentRepository.resolvePlaybackUrl(navigationCard).orEmpty()
        val intent = Intent(this, DetailActivity::class.java).apply {
            putExtra(EXTRA_NAVIGATION_STARTED_AT, clickStartTimestamp)
            putExtra(EXTRA_URL_RESOLVED_AT, PerformanceTrace.now())
            putExtra("content_id", navigationCard.id)
            putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(navigationCard)))
            putExtra("content_type", navigationCard.type.name)
            putExtra("content_title", IntentPayloadLimiter.title(navigationCard.title))
            putExtra("content_description", IntentPayloadLimiter.description(navigationCard.description))
            putExtra("content_year", navigationCard.displayYear)
            putExtra("content_rating", IntentPayloadLimiter.rating(navigationCard.rating))
            putExtra("content_poster", IntentPayloadLimiter.url(navigationCard.posterUrl))
            putExtra("content_banner", IntentPayloadLimiter.url(navigationCard.bannerUrl))
            putExtra("content_video_url", IntentPayloadLimiter.url(videoUrl))
            putExtra("content_category_name", IntentPayloadLimiter.category(navigationCard.categoryName))
            putExtra("content_duration", IntentPayloadLimiter.duration(navigationCard.duration))
            // A null TMDB id is sent as -1, which onCreate turns back into null.
            putExtra("content_tmdb_id", navigationCard.tmdbId ?: -1)
            putExtra("content_added_at", IntentPayloadLimiter.timestamp(navigationCard.addedAt))
        }
        SafeActivityLauncher.launch(this, intent, "detail_similar_launch")
    }

    /**
     * Called for the navigation text and again for the enriched text; each call replaces the
     * toggle's listener and re-measures truncation.
     */
    private fun setupSynopsis(description: String) {
        val text = description.trim().ifBlank { "Sinopse não informada." }
        binding.tvSynopsis.text = text
        binding.tvSynopsisToggle.visibility = View.GONE

        // Posted because the TextView layout exists only after measuring.
        binding.tvSynopsis.post {
            if (isFinishing || isDestroyed) return@post
            val layout = binding.tvSynopsis.layout
            val lines = layout?.lineCount ?: 0
            // Truncated means the last visible line has ellipsized characters; with no layout yet,
            // lines is 0 and the toggle stays hidden.
            val truncated = lines > 0 && (layout?.getEllipsisCount(lines - 1) ?: 0) > 0
            binding.tvSynopsisToggle.visibility = if (truncated) View.VISIBLE else View.GONE
        }

        // The dialog shows the full text captured here, with the title read from currentContent at
        // click time.
        binding.tvSynopsisToggle.setOnClickListener {
            val dialog = AlertDialog.Builder(this)
                .setTitle(currentContent.title)
                .setMessage(text)
                .setPositiveButton("Fechar", null)
                .create()
            dialog.setOnDismissListener {
                // Returns focus to the toggle so remote navigation resumes where it left off.
                binding.tvSynopsisToggle.requestFocus()
            }
            dialog.show()
        }
    }

    /**
     * Resets all season state and disables play while loading. Success goes through setupSeasons,
     * an empty result shows a message, and an error turns the status text into a retry control.
     */
    private fun loadEpisodes(seriesId: Int) {
        episodesJob?.cancel()
        seasons = emptyList()
        currentSeasonEpisodes = emptyList()
        episodeAdapter?.updateEpisodes(emptyList())
        binding.btnPlayDetail.isEnabled = false
        binding.seasonSection.visibility = View.VISIBLE
        binding.btnSeasonSelector.visibility = View.GONE
        binding.rvEpisodes.visibility = View.GONE
        binding.tvEpisodeStatus.visibility = View.VISIBLE
        binding.tvEpisodeStatus.text = "Carregando temporadas e episódios…"
        // Clears any retry listener from an earlier failed attempt.
        binding.tvEpisodeStatus.setOnClickListener(null)
        binding.tvEpisodeStatus.isFocusable = false
        binding.tvEpisodeStatus.isClickable = false

        episodesJob = lifecycleScope.launch {
            try {
                val loadedSeasons = repository.getSeasons(seriesId)
                // Results that arrive after the screen starts closing are discarded.
                if (isFinishing || isDestroyed) return@launch
                seasons = loadedSeasons

                // setupSeasons indexes seasons[0], so it is never called with an empty list.
                if (seasons.isEmpty()) {
                    binding.tvEpisodeStatus.text = "Nenhum episódio disponível no painel."
                    return@launch
                }
                setupSeasons()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                PerformanceTrace.error("detail_episodes_failed", error)
                binding.tvEpisodeStatus.text = "Não foi possível carregar os episódios. Pressione OK para tentar novamente."
                // Retry reruns the whole load with the same series id; setOnClickListener also
                // makes the view clickable.
                binding.tvEpisodeStatus.setOnClickListener { loadEpisodes(seriesId) }
                binding.tvEpisodeStatus.isFocusable = true
            }
        }
    }

    /**
     * Rebinds every episode row and recomputes the play label, using the same resume rule as the
     * play button. For example, season 2 episode 4 saved mid-way shows "Continuar T2:E4" followed
     * by the formatted position.
     */
    private fun refreshEpisodeProgress() {
        if (!::currentContent.isInitialized || currentContent.type != ContentType.SERIES) return
        // A full refresh is used because any row's completion or progress may have changed while
        // the player was open.
        episodeAdapter?.notifyDataSetChanged()

        val resumeEpisode = seasons.flatMap { it.episodes }
            .filter { episode ->
                val progress = episodeHistory.get(currentContent, episode)
                !progress.completed && progress.positionMs > 0
            }
            .maxByOrNull { episodeHistory.get(currentContent, it).updatedAt }
        binding.btnPlayDetail.text = if (resumeEpisode != null) {
            val time = EpisodeProgressStore.time(episodeHistory.get(currentContent, resumeEpisode).positionMs)
            "Continuar T${resumeEpisode.season}:E${resumeEpisode.number} · $time"
        } else {
            "Assistir agora"
        }
    }

    /**
     * Registers the loaded seasons with the episode history, passing the older whole-series
     * progress from watchProgressStore. It then enables play, builds the episode adapter and opens
     * the season holding the resume episode.
     */
    private fun setupSeasons() {
        episodeHistory.register(
            series = currentContent,
            seasons = seasons,
            legacy = watchProgressStore.get(currentContent),
        )
        binding.seasonSection.visibility = View.VISIBLE
        binding.btnSeasonSelector.visibility = View.VISIBLE
        binding.rvEpisodes.visibility = View.VISIBLE
        binding.tvEpisodeStatus.visibility = View.GONE
        binding.btnPlayDetail.isEnabled = true
        binding.rvEpisodes.layoutManager = LinearLayoutManager(this).apply {
            recycleChildrenOnDetach = true
        }
        binding.rvEpisodes.itemAnimator = null
        binding.rvEpisodes.setItemViewCacheSize(3)
        currentSeasonIndex = 0
        // Safe because loadEpisodes returns before this call when the list is empty.
        currentSeasonEpisodes = seasons[0].episodes
        preloadPreferredEpisode(currentSeasonEpisodes)
        configureEpisodeList(currentSeasonEpisodes.size)

        episodeAdapter = EpisodeAdapter(
            episodes = currentSeasonEpisodes,
            seriesPosterUrl = currentContent.bannerUrl?.takeIf { it.isNotBlank() } ?: currentContent.posterUrl,
            progressForEpisode = { episodeHistory.get(currentContent, it) },
            onEpisodeCompletionClick = { episode ->
                val updated = episodeHistory.toggle(currentContent, episode)
                if (updated.completed) {
                    val legacy = watchProgressStore.get(currentContent)
                    if (legacy?.videoUrl == episode.videoUrl) watchProgressStore.remove(currentContent)
                }
                refreshEpisodeProgress()
            },
        ) { episode ->
            if (playRequestJob?.isActive == true) return@EpisodeAdapter
            playRequestJob = lifecycleScope.launch {
                launchSelectedEpisode(episode)
            }
        }
        binding.rvEpisodes.adapter = episodeAdapter
        refreshEpisodeProgress()

        TvCardFocus.connectEpisodes(binding.rvEpisodes, binding.rvSimilar, binding.btnSeasonSelector)

        binding.btnSeasonSelector.text = "Temporada ${seasons[0].number}"
        // Uses the same resume rule to choose the starting season: the one containing the resume
        // episode by id, else the first.
        val resumeEpisode = seasons.flatMap { it.episodes }
            .filter { episode ->
                val progress = episodeHistory.get(currentContent, episode)
                !progress.completed && progress.positionMs > 0
            }
            .maxByOrNull { episodeHistory.get(currentContent, it).updatedAt }
        val initialSeasonIndex = seasons.indexOfFirst { season ->
            resumeEpisode != null && season.episodes.any { it.id == resumeEpisode.id }
        }.coerceAtLeast(0)
        // Runs even for index 0, so the preload, list height and enrichment for the opening season
        // are set here.
        showSeason(initialSeasonIndex)

        // Keep focus in the action area after rendering.
        if (binding.btnBack.hasFocus() || binding.btnMyList.hasFocus()) {
            binding.btnPlayDetail.requestFocus()
        }

        // A single-choice dialog preselects the current season; choosing one switches the list,
        // scrolls it to the top and closes the dialog.
        binding.btnSeasonSelector.setOnClickListener {
            if (isFinishing || isDestroyed) return@setOnClickListener
            val dialog = AlertDialog.Builder(this)
                .setTitle("Selecionar temporada")
                .setSingleChoiceItems(
                    seasons.map { "Temporada ${it.number}" }.toTypedArray(),
                    currentSeasonIndex,
                ) { dialog, which ->
                    showSeason(which)
                    binding.rvEpisodes.scrollToPosition(0)
                    dialog.dismiss()
                }
                .setNegativeButton("Voltar", null)
                .create()
            dialog.setOnDismissListener {
                binding.btnSeasonSelector.requestFocus()
            }
            dialog.show()
            // Called after show, because the dialog's list view exists only once it is shown.
            dialog.listView?.setSelection(currentSeasonIndex)
        }
    }

    /**
     * Opens the player for one episode with a queue that spans every season. The index is the
     * episode's position in the flattened list, so season 2 episode 3 after a 10-episode season 1
     * is index 12.
     */
    internal suspend fun launchSelectedEpisode(selectedEpisode: Episode) {
        if (!PlaybackEntitlement.allowFromCatalog(this)) return
        if (identityRejected) {
            Toast.makeText(this, "Este card foi atualizado no servidor. Volte à Home e tente novamente.", Toast.LENGTH_LONG).show()
            return
        }
        val allEpisodes = seasons.flatMap { it.episodes }
        // Matches on id, season and number together so episodes that share an id across seasons
        // stay distinct.
        val index = allEpisodes.indexOfFirst {
            it.id == selectedEpisode.id && it.season == selectedEpisode.season && it.number == selectedEpisode.number
        }
        // An unknown episode returns before the navigation gate is taken or any job is cancelled.
        if (index < 0) return
        if (!NavigationGate.tryAcquire("player")) return
        val clickStartTimestamp = PerformanceTrace.now()
        cancelNonessentialNetworkWork()
        playerLaunchInProgress = true

        val compactQueue = PlaybackQueueLimiter.compact(
            urls = allEpisodes.map { it.videoUrl ?: "" },
            titles = allEpisodes.map { it.title },
            currentIndex = index,
        )

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("extra_video_url", IntentPayloadLimiter.url(selectedEpisode.videoUrl))
            putExtra("extra_title", IntentPayloadLimiter.title(selectedEpisode.title))
            // The start position comes from the per-episode history, not from the whole-series
            // progress used by the play button.
            putExtra("extra_start_position", episodeHistory.get(currentContent, selectedEpisode).resumeMs)
            putExtra("extra_click_started_at", clickStartTimestamp)
            putExtra("extra_url_resolved_at", clickStartTimestamp)
            addContentExtras(this)
            if (compactQueue != null) {
                putExtra("extra_episode_urls", compactQueue.urls.toTypedArray())
                putExtra("extra_episode_titles", compactQueue.titles.toTypedArray())
                putExtra("extra_current_index", compactQueue.currentIndex)
            }
        }
        if (SafeActivityLauncher.launch(
                source = this,
                intent = intent,
                action = "detail_episode_player_launch",
                oversizedExtras = listOf("extra_episode_urls", "extra_episode_titles", "extra_current_index"),
            )) {
            overridePendingTransition(0, 0)
        } else {
            playerLaunchInProgress = false
            // The error toast is shown only while playback is still allowed.
            if (PlaybackEntitlement.allowFromCatalog(this)) {
                showTransientError("Não foi possível abrir este episódio. Tente novamente.")
            }
        }
    }

    /**
     * Out-of-range indexes are ignored. Otherwise it updates the selector label, episode list,
     * preload and list height, then starts enrichment for that season.
     */
    private fun showSeason(index: Int) {
        val season = seasons.getOrNull(index) ?: return
        currentSeasonIndex = index
        binding.btnSeasonSelector.text = "Temporada ${season.number}"
        currentSeasonEpisodes = season.episodes
        preloadPreferredEpisode(currentSeasonEpisodes)
        configureEpisodeList(currentSeasonEpisodes.size)
        episodeAdapter?.updateEpisodes(season.episodes)
        enrichSeasonInBackground(index)
    }

    /**
     * Enriches a season with TMDB data at most once per season number. With ScreenApiGateway
     * disabled every season qualifies; otherwise only seasons with placeholder or missing episode
     * data do.
     */
    private fun enrichSeasonInBackground(index: Int) {
        val season = seasons.getOrNull(index) ?: return
        val needs = !ScreenApiGateway.enabled || seasonNeedsTmdbEnrichment(season)
        if (!needs || !requestedTmdbSeasons.add(season.number)) return
        // Only one enrichment runs at a time; switching seasons cancels the earlier request.
        seasonEnrichmentJob?.cancel()
        seasonEnrichmentJob = lifecycleScope.launch {
            try {
                val updated = repository.enrichSeasonWithTmdb(currentContent, season)
                val updatedSeasons = seasons.toMutableList()
                // The result is placed by season number, because indexes in seasons are not season
                // numbers.
                val updatedIndex = updatedSeasons.indexOfFirst { it.number == updated.number }
                if (updatedIndex < 0) return@launch
                updatedSeasons[updatedIndex] = updated
                seasons = updatedSeasons
                // The stored seasons always get the update, but the visible list refreshes only if
                // the user is still on that season.
                if (currentSeasonIndex != updatedIndex) return@launch
                currentSeasonEpisodes = updated.episodes
                preloadPreferredEpisode(currentSeasonEpisodes)
                configureEpisodeList(currentSeasonEpisodes.size)
                episodeAdapter?.updateEpisodes(updated.episodes)
            } catch (error: CancellationException) {
                requestedTmdbSeasons.remove(season.number)
                throw error
            } catch (error: Exception) {
                // Removing the number lets the next showSeason for this season try again.
                requestedTmdbSeasons.remove(season.number)
                PerformanceTrace.error("detail_season_enrichment_failed", error)
            }
        }
    }

    /**
     * True when any episode has a placeholder title, such as blank or "Episode 4" for number 4, or
     * lacks duration, image or description. An empty season is false.
     */
    private fun seasonNeedsTmdbEnrichment(season: Season): Boolean {
        if (season.episodes.isEmpty()) return false
        return season.episodes.any { episode ->
            val title = episode.title.trim()
            val usesPlaceholderTitle = title.isBlank() ||
                title.equals("Episódio ${episode.number}", ignoreCase = true) ||
                title.equals("Episode ${episode.number}", ignoreCase = true)
            val lacksCardMetadata = episode.duration.isNullOrBlank() ||
                episode.imageUrl.isNullOrBlank() ||
                episode.description.isNullOrBlank()
            usesPlaceholderTitle || lacksCardMetadata
        }
    }

    /**
     * Lists longer than MAX_EPISODES_WITHOUT_INNER_SCROLL get a fixed 300dp height with nested
     * scrolling, which is 600px at density 2.0; shorter lists wrap their content.
     */
    private fun configureEpisodeList(episodeCount: Int) {
        val needsInnerScroll = episodeCount > MAX_EPISODES_WITHOUT_INNER_SCROLL
        binding.rvEpisodes.isNestedScrollingEnabled = needsInnerScroll
        // The layout params are reassigned so the view requests a new layout with the new height.
        binding.rvEpisodes.layoutParams = binding.rvEpisodes.layoutParams.apply {
            height = if (needsInnerScroll) {
                (300 * resources.displayMetrics.density).toInt()
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    /**
     * Toasts are skipped once the screen is finishing, since the message would outlive the context
     * shown.
     */
    internal fun showTransientError(message: String) {
        if (isFinishing || isDestroyed) return
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The separator is hidden together with the duration so no lone divider remains.
     */
    private fun showDuration(value: String) {
        val hasDuration = value.isNotBlank()
        binding.tvDuration.text = value
        binding.tvDuration.visibility = if (hasDuration) View.VISIBLE else View.GONE
        binding.durationSeparator.visibility = if (hasDuration) View.VISIBLE else View.GONE
    }

    /**
     * Also updates a heart glyph on any view tagged "series_favorite"; both stores must be
     * initialised before this can read them.
     */
    private fun updateMyListButton() {
        if (!::currentContent.isInitialized || !::myListStore.isInitialized) return
        val isSaved = myListStore.contains(currentContent)
        binding.root.findViewWithTag<TextView>("series_favorite")?.text = if (isSaved) "♥" else "♡"
        binding.btnMyList.text = getString(
            if (isSaved) R.string.in_my_list else R.string.add_to_my_list
        )
    }

    /**
     * Tells the repository to favour playback, then cancels and clears the metadata, enrichment,
     * episode and similar jobs; the EPG and play jobs keep running.
     */
    private fun cancelNonessentialNetworkWork() {
        ContentRepository.prioritizePlayback()
        metadataJob?.cancel(); metadataJob = null
        seasonEnrichmentJob?.cancel(); seasonEnrichmentJob = null
        episodesJob?.cancel(); episodesJob = null
        similarJob?.cancel(); similarJob = null
    }

    // Preloads the episode from the saved progress when it belongs to this list,
    // otherwise the first episode.
    private fun preloadPreferredEpisode(episodes: List<Episode>) {
        // Looks up saved progress by id and type name, and uses its URL only if that URL belongs
        // to the given episode list.
        val historyUrl = if (::currentContent.isInitialized) {
            watchProgressStore.get(currentContent.id, currentContent.type.name)?.videoUrl
        } else {
            null
        }?.takeIf { url -> episodes.any { it.videoUrl == url } }
        preloadMedia(historyUrl ?: episodes.firstOrNull()?.videoUrl)
    }

    /**
     * Trims and ignores blank URLs. A different earlier URL is abandoned first, while the same URL
     * is simply preloaded again.
     */
    private fun preloadMedia(rawUrl: String?) {
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return
        val previous = preloadedMediaUrl
        if (previous != null && previous != url) {
            PlaybackEngine.abandonPreload(previous)
        }
        preloadedMediaUrl = url
        PlaybackEngine.preload(application, url)
    }


    /**
     * Adds the card description the player receives from both launch paths. movie_selected is the
     * saved selectedVersionId, else the saved content id, else the current card id; a null TMDB id
     * is sent as 0.
     */
    private fun addContentExtras(intent: Intent) {
        intent.putExtra("extra_content_id", currentContent.id)
        intent.putExtra("movie_versions", com.google.gson.Gson().toJson(MovieVersions.compactMembers(currentContent)))
        intent.putExtra("movie_selected", watchProgressStore.get(currentContent)?.content?.let { it.selectedVersionId ?: it.id } ?: currentContent.id)
        intent.putExtra("movie_tmdb", currentContent.tmdbId ?: 0)
        intent.putExtra("extra_content_type", currentContent.type.name)
        intent.putExtra("extra_content_title", IntentPayloadLimiter.title(currentContent.title))
        intent.putExtra("extra_content_description", IntentPayloadLimiter.description(currentContent.description))
        intent.putExtra("extra_content_year", currentContent.displayYear)
        intent.putExtra("extra_content_rating", IntentPayloadLimiter.rating(currentContent.rating))
        intent.putExtra("extra_content_poster", IntentPayloadLimiter.url(currentContent.posterUrl))
        intent.putExtra("extra_content_banner", IntentPayloadLimiter.url(currentContent.bannerUrl))
        intent.putExtra("extra_content_category", IntentPayloadLimiter.category(currentContent.categoryName))
    }

    /**
     * Refreshes episode progress at once and again 500ms later, so the screen reflects what the
     * player saved as it closed.
     */
    override fun onResume() {
        super.onResume()
        refreshEpisodeProgress()
        // Refresh once more shortly after returning from the player.
        binding.root.postDelayed({
            if (!isFinishing && !isDestroyed) refreshEpisodeProgress()
        }, 500)
        // Returning from a player launch clears the flag and warms the kept URL again.
        if (playerLaunchInProgress) {
            playerLaunchInProgress = false
            // Re-warm the preloaded media after returning from the player.
            preloadedMediaUrl?.let { PlaybackEngine.preload(application, it) }
        }
    }

    /**
     * Runs before super.onStop; the preload is released unless the stop was caused by opening the
     * player.
     */
    override fun onStop() {
        if (!playerLaunchInProgress) {
            PlaybackEngine.abandonPreload(preloadedMediaUrl)
            preloadedMediaUrl = null
        }
        super.onStop()
    }

    /**
     * Cancels every job, releases the preload unless the player is opening, and detaches both
     * adapters. Each cleanup step is wrapped so one failure does not skip the rest.
     */
    override fun onDestroy() {
        playRequestJob?.cancel()
        metadataJob?.cancel()
        seasonEnrichmentJob?.cancel()
        episodesJob?.cancel()
        similarJob?.cancel()
        epgJob?.cancel()
        if (!playerLaunchInProgress) PlaybackEngine.abandonPreload(preloadedMediaUrl)
        // Cleanup failures are recorded instead of crashing the exit.
        runCatching { binding.rvEpisodes.stopScroll() }.onFailure {
            PerformanceTrace.error("detail_episode_stop_failed", it)
        }
        runCatching { binding.rvSimilar.stopScroll() }.onFailure {
            PerformanceTrace.error("detail_similar_stop_failed", it)
        }
        runCatching { binding.rvEpisodes.adapter = null }.onFailure {
            PerformanceTrace.error("detail_episode_adapter_cleanup_failed", it)
        }
        runCatching { binding.rvSimilar.adapter = null }.onFailure {
            PerformanceTrace.error("detail_similar_adapter_cleanup_failed", it)
        }
        GlideSafety.clear(binding.ivDetailBanner)
        episodeAdapter = null
        currentSeasonEpisodes = emptyList()
        seasons = emptyList()
        super.onDestroy()
    }

    companion object {
        /**
         * More episodes than this switch the list to a fixed height with inner scrolling.
         */
        private const val MAX_EPISODES_WITHOUT_INNER_SCROLL = 3
        /**
         * The maximum number of similar items requested for the row.
         */
        private const val SIMILAR_CONTENT_LIMIT = 18
        /**
         * Public keys so other screens can pass navigation timing into this one.
         */
        const val EXTRA_NAVIGATION_STARTED_AT = "extra_detail_navigation_started_at"
        const val EXTRA_URL_RESOLVED_AT = "extra_detail_url_resolved_at"
    }
}
