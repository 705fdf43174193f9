/*
 * Builds a same-day football schedule screen entirely in code: a header with back and refresh
 * buttons, a horizontally scrolling row of league filters, a status line, and a scrolling list of
 * game cards. The caller pushes data in through render, stale, unavailable and loading, and gets
 * user actions back through the callback properties. render keeps only games that have not ended.
 * It then either rebuilds every card or, when the game ids are unchanged, rewrites just the score
 * and state texts, which it finds by view tag. The games list, staleScore and selectedLeague are
 * shared by all rendering helpers, and a repeating task prunes ended games while the view is
 * attached.
 */
package com.zalrevan.app.ui.sports

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zalrevan.app.R
import com.zalrevan.app.data.FootballChannel
import com.zalrevan.app.data.FootballGame
import java.time.Instant
import java.time.OffsetDateTime

class FootballAgendaView(context: Context) : LinearLayout(context) {
    /**
     * Set when the package name has this prefix; it widens padding, enlarges the title and allows
     * two card columns.
     */
    private val tv = context.packageName.startsWith("com.zalrevan.tv")
    /**
     * The callbacks default to no-ops; onChooseChannels is only ever called from unavailable, with
     * a one-element list.
     */
    var onDetails: (FootballGame) -> Unit = {}
    var onBack: () -> Unit = {}
    var onRefresh: () -> Unit = {}
    var onChooseGame: (FootballGame) -> Unit = {}
    var onChooseChannels: (List<FootballChannel>) -> Unit = {}
    private val body = LinearLayout(context).apply { orientation = VERTICAL }
    private val filters = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val status = label("Carregando a programação…", 12f, tint = R.color.text_secondary)
    private val refresh = action("Atualizar", false) { onRefresh() }
    /**
     * Always holds games already filtered by remaining, in the caller's order.
     */
    private var games: List<FootballGame> = emptyList()
    /**
     * While true, score shows only "×" and live or halftime games show "Sem atualização" instead
     * of their minute.
     */
    private var staleScore = false
    var selectedLeague = "Todos"
    // Drops finished games every 30 seconds.
    private val expireTick = object : Runnable {
        override fun run() {
            // The all check means the cards are rebuilt only when at least one game has actually
            // ended since the last tick.
            if (!games.all(::remaining)) {
                games = games.filter(::remaining); renderGames()
            }
            // Reposts itself, so the loop runs until onDetachedFromWindow removes the callback.
            postDelayed(this, 30_000)
        }
    }

    init {
        orientation = VERTICAL; setBackgroundResource(R.drawable.bg_cinematic)
        setPadding(dp(if (tv) 40 else 20), dp(if (tv) 20 else 12), dp(if (tv) 40 else 20), dp(8))

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(action("‹", false) { onBack() }.apply {
            textSize = 26f; contentDescription = "Voltar"
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        header.addView(ImageView(context).apply {
            setImageResource(R.drawable.zalrevan_wordmark)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "TV Dark"
        }, LayoutParams(0, dp(34), 1f).apply { leftMargin = dp(24); rightMargin = dp(24) })
        header.addView(refresh, LinearLayout.LayoutParams(dp(92), dp(44)))
        addView(header)

        val title = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(22), 0, dp(5))
        }
        title.addView(label("Jogos do dia", if (tv) 30f else 27f, true), LayoutParams(0, -2, 1f))
        title.addView(chip("HOJE"))
        addView(title)
        addView(label("Futebol  •  Horários de Brasília", 13f, tint = R.color.text_secondary))

        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false; clipToPadding = false
            addView(filters)
        }, LayoutParams(-1, dp(60)))

        addView(status, LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        // Height 0 with weight 1 gives the game list all vertical space left after the header,
        // filters and status.
        addView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false; clipToPadding = false; addView(body)
            setPadding(0, 0, 0, dp(16))
        }, LayoutParams(-1, 0, 1f))
    }

    /**
     * Example: old ids [1, 2] and new visible ids [1, 2] only refresh the texts, while [1, 2, 3]
     * triggers a full rebuild; the id lists must match in order.
     */
    fun render(items: List<FootballGame>, stale: Boolean = false) {
        val visible = items.filter(::remaining)
        // The childCount checks force a rebuild on the first call, when both lists are empty, so
        // the "no games" message is shown, and after unavailable has cleared the filters and cards.
        val sameFixtures = games.map(FootballGame::id) == visible.map(FootballGame::id) && body.childCount > 0 && filters.childCount > 0
        games = visible; staleScore = stale
        status.text = if (stale) "Programação salva • placar indisponível" else "Placares atualizados pela fonte • sujeitos a atraso"
        if (sameFixtures) updateScores() else renderGames()
    }
    /**
     * Keeps the current cards and only rewrites their texts using the stale wording.
     */
    fun stale() { staleScore = true; status.text = "Placar temporariamente indisponível"; updateScores() }
    private fun updateScores() {
        games.forEach {
            // Returns null for games hidden by the league filter, so their texts are simply
            // skipped.
            body.findViewWithTag<TextView>("score:${it.id}")?.text = score(it)
            body.findViewWithTag<TextView>("state:${it.id}")?.text = state(it)
        }
    }
    /**
     * Example: a live game at 2 and 1 gives "2 × 1"; a scheduled, finished or stale game, or a
     * score outside 0..99, gives "×".
     */
    private fun score(game: FootballGame) = if (!staleScore && game.status in listOf("live", "halftime") &&
        game.home_score in 0..99 && game.away_score in 0..99
    ) "${game.home_score} × ${game.away_score}" else "×"
    /**
     * The stale branch is checked first so it wins over the live and halftime labels; a live game
     * at minute 37 reads "Ao vivo · 37′", and other statuses show the kickoff time.
     */
    private fun state(game: FootballGame) = when {
        staleScore && game.status in listOf("live", "halftime") -> "Sem atualização"
        game.status == "live" -> game.match_minute?.let { "Ao vivo · $it′" } ?: "Ao vivo"
        game.status == "halftime" -> "Intervalo"
        else -> game.time
    }
    /**
     * Clears filters and cards but leaves games untouched; each channel becomes a full-width
     * button that passes only that channel.
     */
    fun unavailable(channels: List<FootballChannel> = emptyList()) {
        filters.removeAllViews(); body.removeAllViews()
        status.text = "Agenda indisponível no momento"
        body.addView(label(if (channels.isEmpty()) "Use Atualizar para tentar novamente." else
            "Enquanto isso, acompanhe os canais de esportes:", 16f, false))
        channels.forEach {
            body.addView(action(it.name, false) { onChooseChannels(listOf(it)) }, LayoutParams(-1, dp(48)).apply { topMargin = dp(12) })
        }
    }
    /**
     * Disables the refresh button while loading and dims it to half opacity.
     */
    fun loading(value: Boolean) { refresh.isEnabled = !value; refresh.alpha = if (value) .5f else 1f }

    /**
     * Every filter button is recreated, so focusLeague lets the tapped league's new button take
     * focus again.
     */
    private fun renderGames(focusLeague: String? = null) {
        filters.removeAllViews(); body.removeAllViews()
        val leagues = listOf("Todos") + games.map(FootballGame::league).filter(String::isNotBlank).distinct().sorted()
        if (selectedLeague !in leagues) selectedLeague = "Todos"
        leagues.forEach { league ->
            filters.addView(action(league, league == selectedLeague) { selectedLeague = league; renderGames(league) }.apply {
                textSize = 12f; contentDescription = "Filtrar $league"; isSelected = league == selectedLeague
                // Posted so focus is requested after the new button is attached.
                if (league == focusLeague) post { requestFocus() }
            }, LinearLayout.LayoutParams(-2, dp(40)).apply { topMargin = dp(12); rightMargin = dp(8) })
        }
        val visible = games.filter { selectedLeague == "Todos" || it.league == selectedLeague }
        if (visible.isEmpty()) return body.addView(label("Nenhum jogo informado para hoje.", 16f))
        // Example: on a TV at least 800dp wide, five games chunk into rows of 2, 2 and 1.
        val columns = if (tv && resources.configuration.screenWidthDp >= 800) 2 else 1
        visible.chunked(columns).forEach { row ->
            body.addView(LinearLayout(context).apply {
                orientation = HORIZONTAL; isBaselineAligned = false
                row.forEachIndexed { index, game ->
                    addView(gameCard(game), LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (index > 0) leftMargin = dp(16)
                    })
                }
                // A weighted Space fills the empty slot so a lone last card keeps half the width
                // instead of stretching.
                if (columns == 2 && row.size == 1) addView(Space(context), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = dp(16) })
            }, LayoutParams(-1, -2).apply { bottomMargin = dp(14) })
        }
    }

    /**
     * Without channels the card has no button, so the card itself becomes focusable and its
     * description carries the spoken text.
     */
    private fun gameCard(game: FootballGame): View {
        val card = LinearLayout(context).apply {
            orientation = VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(14)); clipToPadding = false
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(color(R.color.cinema_surface_raised), color(R.color.cinema_surface)))
                .apply { cornerRadius = dp(18).toFloat(); setStroke(dp(1), color(R.color.cinema_card_stroke)) }
            if (game.channels.isNullOrEmpty()) {
                isFocusable = true
                contentDescription = "${game.home} e ${game.away}, ${game.time}. Canal a confirmar."
            }
        }
        card.addView(label(game.league, 12f, true, R.color.cinema_lilac).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        })
        val scoreRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(16), 0, dp(14))
            addView(team(game.home, game.home_badge), LinearLayout.LayoutParams(0, dp(84), 1f))
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER; orientation = VERTICAL
                // These tags are what updateScores looks up to rewrite texts in place.
                addView(label(score(game), 22f, true).apply { tag = "score:${game.id}"; gravity = Gravity.CENTER })
                addView(label(state(game), 11f, tint = R.color.text_secondary).apply {
                    tag = "state:${game.id}"; gravity = Gravity.CENTER; setPadding(0, dp(6), 0, 0)
                })
            }, LinearLayout.LayoutParams(dp(96), -2))
            addView(team(game.away, game.away_badge), LinearLayout.LayoutParams(0, dp(84), 1f))
        }
        card.addView(scoreRow)
        // A null or empty broadcasters list yields a blank string, which falls back to "Emissora a
        // confirmar".
        val broadcaster = (game.broadcasters ?: emptyList()).joinToString(" • ")
        card.addView(label(broadcaster.ifBlank { "Emissora a confirmar" }, 11f, tint = R.color.text_secondary).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
        }, LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        // A watch button appears only when the game has channels; otherwise a plain label of the
        // same height keeps the cards aligned.
        if (!game.channels.isNullOrEmpty()) card.addView(action("Assistir  ›", true) { onChooseGame(game) }
            .apply { contentDescription = "Assistir ${game.home} e ${game.away}" }, LayoutParams(-1, dp(46)))
        else card.addView(label("Canal a confirmar", 13f, false, R.color.text_secondary).apply { gravity = Gravity.CENTER },
            LayoutParams(-1, dp(46)))
        return card
    }

    /**
     * Initials from the first two non-blank words sit under the badge, so "São Paulo FC" shows
     * "SP" whenever no badge is drawn; a blank name gives empty initials.
     */
    private fun team(name: String, badge: String?) = LinearLayout(context).apply {
        orientation = VERTICAL; gravity = Gravity.CENTER
        addView(FrameLayout(context).apply {
            val words = name.split(" ").filter(String::isNotBlank)
            val initials = words.take(2).joinToString("") { it.first().uppercase() }
            addView(label(initials, 17f, true, R.color.cinema_lilac).apply {
                gravity = Gravity.CENTER; setBackgroundResource(R.drawable.bg_glass_chip)
            }, FrameLayout.LayoutParams(-1, -1))
            if (!badge.isNullOrBlank()) {
                val badgeView = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = null
                }
                // A failed load removes the badge view so the initials beneath become visible;
                // returning false leaves Glide's normal handling in place.
                Glide.with(badgeView).load(badge).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        error: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        removeView(badgeView)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean = false
                }).into(badgeView)
                // Added after the initials, so a loaded badge is drawn on top of them.
                addView(badgeView, FrameLayout.LayoutParams(-1, -1))
            }
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        addView(label(name, 13f, true).apply { gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
            LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }
    /**
     * Disabling font padding keeps the text height tight inside fixed-size rows.
     */
    private fun label(value: String, size: Float, bold: Boolean = false, tint: Int = R.color.text_primary) =
        TextView(context).apply {
            text = value; textSize = size; setTextColor(color(tint)); includeFontPadding = false
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        }
    /**
     * Every button is focusable and reacts to focus with its own highlight, which matters for
     * remote-control navigation.
     */
    private fun action(value: String, primary: Boolean, run: () -> Unit) =
        AppCompatButton(context).apply {
            id = View.generateViewId(); text = value; isAllCaps = false; textSize = 14f
            setTextColor(color(R.color.text_primary)); typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER; setPadding(dp(16), 0, dp(16), 0); minimumHeight = 0; minimumWidth = 0
            setBackgroundResource(if (primary) R.drawable.btn_gradient_purple else R.drawable.bg_account_action)
            supportBackgroundTintList = null; isFocusable = true; setOnClickListener { run() }
            // Available only from API 26; it turns off the system highlight so only the custom
            // focus look shows.
            if (Build.VERSION.SDK_INT >= 26) defaultFocusHighlightEnabled = false
            setOnFocusChangeListener { _, focused ->
                if (focused) background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(Color.rgb(126, 34, 206), Color.rgb(82, 20, 143))).apply {
                    cornerRadius = dp(100).toFloat(); setStroke(dp(3), Color.WHITE)
                } else setBackgroundResource(if (primary) R.drawable.btn_gradient_purple else R.drawable.bg_account_action)
                // Focus scales the button by 2.5 percent over 120 ms and raises its elevation;
                // losing focus restores the resting background and scale.
                alpha = 1f; animate().scaleX(if (focused) 1.025f else 1f).scaleY(if (focused) 1.025f else 1f).setDuration(120).start()
                elevation = if (focused) dp(8).toFloat() else 0f
            }
    }
    private fun chip(value: String) = label(value, 11f, true, R.color.cinema_lilac).apply {
        letterSpacing = .12f; setPadding(dp(12), dp(7), dp(12), dp(7)); setBackgroundResource(R.drawable.bg_glass_chip)
    }
    /**
     * Clock used by remaining; the ends_at instant is tried first, and otherwise kickoff 16:00 at
     * UTC-3 expires at 19:00, while a game whose times both fail to parse is always kept.
     */
    internal var nowMillis: () -> Long = { System.currentTimeMillis() }
    // Without a valid end time, a game is assumed to end three hours after kickoff (UTC-3).
    private fun remaining(game: FootballGame) = (runCatching { Instant.parse(game.ends_at).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse("${game.date}T${game.time}:00-03:00").toInstant().toEpochMilli() + 3 * 60 * 60 * 1_000L }.getOrNull())
        ?.let { it > nowMillis() } ?: true
    /**
     * Removing before posting prevents a second loop after repeated attaches; posting runs the
     * first tick right away.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); removeCallbacks(expireTick); post(expireTick) }
    override fun onDetachedFromWindow() { removeCallbacks(expireTick); super.onDetachedFromWindow() }
    /**
     * Converts dp to pixels and truncates, so fractional pixel values round down.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun color(id: Int) = ContextCompat.getColor(context, id)
}
