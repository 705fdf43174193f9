/*
 * Builds and refreshes a horizontal rail of sports game cards on the home screen. visibleGames
 * filters the agenda and merges duplicate entries for the same fixture, keeping one per group by
 * priority. attach creates the rail hidden and renders a cached agenda at once. It then polls the
 * gateway every minute while the owner is started. Each render rebuilds the cards only when the
 * visible list changed. focusFirst finds the rail by its tag and relies on the child order that
 * attach creates.
 */
package com.zalrevan.app.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.data.FootballAgenda
import com.zalrevan.app.data.FootballGame
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.ui.sports.FootballDetailsActivity
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object HomeGamesRail {
    /**
     * Decomposes accents, drops combining marks, lowercases and turns each run of other characters
     * into one space, so "São Paulo-SP" becomes "sao paulo sp".
     */
    private fun norm(s: String?) = Normalizer.normalize(s.orEmpty(), Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase(Locale.ROOT).replace("[^a-z0-9]+".toRegex(), " ").trim()
    /**
     * For futsal, "palma" and "palma futsal" collapse to the same key; every other normalized name
     * passes through unchanged.
     */
    private fun name(s: String?, sport: String?) = norm(s).let { if (it == "palma futsal" || it == "palma") if (sport == "futsal") "palma futsal" else it else if (it == "al ula") "al ula" else it }
    /**
     * Higher rank wins in visibleGames. Replays score 0 even if not programme, non-programme
     * entries 4, live programme 3, other programme 1. Of a replay and a live programme duplicate,
     * the live one (3) is kept.
     */
    private fun rank(g: FootballGame) = if (g.status == "replay" || g.broadcast_type == "replay") 0 else if (!g.programme) 4 else if (g.status == "live") 3 else 1

    /**
     * Order follows the first appearance of each group key, since groupBy keeps insertion order.
     * Every group holds at least one game, so the !! never sees null.
     */
    fun visibleGames(agenda: FootballAgenda) = agenda.items.orEmpty()
        .filter { (!it.home.isNullOrBlank() && !it.away.isNullOrBlank()) || !it.event_title.isNullOrBlank() }
        .groupBy { g ->
            val keys = if (!g.home.isNullOrBlank() && !g.away.isNullOrBlank()) listOf(name(g.home, g.sport), name(g.away, g.sport)).sorted().joinToString("|") else norm(g.event_title)
            // Team names are sorted before joining, so "A vs B" and "B vs A" on the same date and
            // sport share one key. Games without both teams group by their normalized event title
            // instead.
            listOf(g.date, g.sport, keys).joinToString("|")
        }
        .values.map { it.maxByOrNull(::rank)!! }

    /**
     * Truncates toward zero: 48 dp at density 1.5 gives 72 px.
     */
    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun Context.text(value: String?, size: Float) = TextView(this).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); gravity = Gravity.CENTER; maxLines = 2
    }

    /**
     * The athlete flag switches both the placeholder drawable and the spoken label from crest to
     * photo.
     */
    private fun Context.team(name: String?, badge: String?, athlete: Boolean = false) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        val logo = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "${if (athlete) "Foto de " else "Escudo de "}$name"
            setImageResource(if (athlete) R.drawable.home_athlete_silhouette else R.drawable.ic_menu_hamburger)
        }
        addView(logo, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(text(name, 13f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)))
        if (!badge.isNullOrBlank()) {
            // Known badge URL prefixes are rewritten to another host first. If that load fails,
            // Glide retries the original URL, then falls back to the placeholder drawable.
            val local = badge
                .replace("https://media.api-sports.io/football/teams/", "https://media.app.example/sports-badges/football/")
                .replace("https://media.api-sports.io/basketball/teams/", "https://media.app.example/sports-badges/basketball/")
            Glide.with(logo).load(local)
                .error(Glide.with(logo).load(badge).error(if (athlete) R.drawable.home_athlete_silhouette else R.drawable.ic_menu_hamburger))
                .into(logo)
        }
    }

    fun attach(parent: LinearLayout, owner: LifecycleOwner, down: () -> Unit) {
        val context = parent.context
        // The tag is how focusFirst finds this rail later. The rail stays hidden until a render
        // has at least one game.
        val rail = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE; tag = "home-games-rail" }
        val title = TextView(context).apply { text = "Esportes do dia"; textSize = 22f; setTextColor(Color.WHITE); setPadding(context.dp(6), context.dp(22), 0, context.dp(14)) }
        val scroll = HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; clipToPadding = false }
        val cards = LinearLayout(context)
        // Title must be child 0 and scroll child 1 of the rail, because focusFirst reads them by
        // index.
        rail.addView(title); scroll.addView(cards); rail.addView(scroll); parent.addView(rail)
        // Last rendered list, used to skip rebuilding the cards when a refresh brings identical
        // games.
        var previous: List<FootballGame>? = null

        fun render(agenda: FootballAgenda) {
            // A disabled agenda leaves whatever is already shown untouched.
            if (!agenda.enabled) return
            val games = visibleGames(agenda)
            // Rebuilding while a card is focused would drop D-pad focus, so updates wait until
            // focus leaves the row.
            if (games == previous || cards.hasFocus()) return
            previous = games
            cards.removeAllViews()
            rail.visibility = if (games.isEmpty()) View.GONE else View.VISIBLE
            games.forEach { game ->
                val card = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(context.dp(14), context.dp(14), context.dp(14), context.dp(14)); id = View.generateViewId()
                    tag = "home-game:${game.id}"; isFocusable = true; isClickable = true
                    setBackgroundResource(R.drawable.visual_glass)
                    contentDescription = "${if (!game.home.isNullOrBlank() && !game.away.isNullOrBlank()) "${game.home} e ${game.away}" else game.event_title.orEmpty()}, ${game.time}. Ver programação"
                    // The whole game is passed as JSON under the "game" extra.
                    setOnClickListener { context.startActivity(Intent(context, FootballDetailsActivity::class.java).putExtra("game", Gson().toJson(game))) }
                    // Only the key-down of D-pad down is consumed, handing focus control to the
                    // caller's down callback.
                    setOnKeyListener { _, code, event -> if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN) { down(); true } else false }
                    onFocusChangeListener = View.OnFocusChangeListener { v, focused ->
                        if (focused) {
                            // Walks up the ancestors to the enclosing AppBarLayout, if any.
                            var appBar = parent.parent
                            while (appBar != null && appBar !is AppBarLayout) appBar = appBar.parent
                            val barLayout = appBar as? AppBarLayout
                            val behavior = ((barLayout?.layoutParams as? CoordinatorLayout.LayoutParams))?.behavior as? AppBarLayout.Behavior
                            if (barLayout != null && behavior != null) {
                                // Collapses the app bar just enough to bring the rail up, capped
                                // at its scroll range. With parent.top 100, rail.top 40 and range
                                // 300 the offset is -140.
                                behavior.setTopAndBottomOffset(-minOf(parent.top + rail.top, barLayout.totalScrollRange))
                            }
                            // Scrolls the horizontal row so the focused card is visible.
                            scroll.requestChildFocus(cards, v)
                        }
                    }
                }
                // Channel-programming entries show a sport label instead of the generic league
                // name.
                val category = if (game.league == "Programação do canal") when (game.sport) {
                    "tennis" -> "Tênis"; "combat" -> "Lutas"; "football" -> "Futebol"; else -> "Programação esportiva"
                } else game.league
                card.addView(context.text(category, 12f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(28)))
                val match = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
                if (!game.home.isNullOrBlank() && !game.away.isNullOrBlank()) {
                    match.addView(context.team(game.home, game.home_badge, game.sport in listOf("combat", "tennis")), LinearLayout.LayoutParams(0, context.dp(100), 1f))
                    match.addView(context.text("×", 18f), LinearLayout.LayoutParams(context.dp(24), context.dp(100)))
                    match.addView(context.team(game.away, game.away_badge, game.sport in listOf("combat", "tennis")), LinearLayout.LayoutParams(0, context.dp(100), 1f))
                } else {
                    match.addView(context.text(game.event_title.orEmpty(), 16f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(100)))
                }
                card.addView(match)
                // A stale agenda never claims a live broadcast, even when the status says live.
                val time = if (agenda.stale || game.status !in listOf("live", "halftime")) "${game.time} · Ver programação" else "Ao vivo · Ver transmissão"
                card.addView(context.text(time, 12f), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(28)))
                cards.addView(card, LinearLayout.LayoutParams(context.dp(290), context.dp(194)).apply { setMargins(context.dp(5), 0, context.dp(7), context.dp(12)) })
            }
        }

        // Shows cached data immediately so the rail appears before the first network call returns.
        ScreenApiGateway.cachedSportsAgenda()?.let { render(it) }

        owner.lifecycleScope.launch {
            // The loop is cancelled when the owner drops below STARTED and restarts from the top
            // when it returns, fetching at once.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    try {
                        val agenda = ScreenApiGateway.footballAgenda()
                        if (agenda != null) render(agenda)
                    } catch (e: CancellationException) {
                        // Rethrown so lifecycle cancellation still stops the loop instead of being
                        // swallowed by the general catch below.
                        throw e
                    } catch (e: Exception) {
                        // keep the games already shown and try again on the next refresh
                    }
                    // Sixty seconds between refreshes; a null agenda or a failure simply waits for
                    // the next round.
                    delay(60000L)
                }
            }
        }
    }

    fun focusFirst(parent: LinearLayout): Boolean {
        // Returns false when attach was never called on this parent.
        val rail = parent.findViewWithTag<View>("home-games-rail") as? LinearLayout ?: return false
        if (rail.visibility != View.VISIBLE) return false
        val scroll = rail.getChildAt(1) as HorizontalScrollView
        val cards = scroll.getChildAt(0) as LinearLayout
        // True only when a first card exists and accepts focus.
        return cards.getChildAt(0)?.requestFocus() ?: false
    }
}
