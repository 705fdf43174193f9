/*
 * The row of large artwork cards at the top of the Home screen, one per destination: Jogos de Hoje
 * (only on the TV build, package ending in ".tv"), then Filmes, Séries, Animes, Doramas, Infantil,
 * Dramas, Documentários and Religiosos. Each card is 176 x 99 dp, shows its visual_top_* art with
 * the title over its lower edge, and carries the tag "topdark:<sectionKey>" so the home screen can find and
 * focus it. populate builds the row once into the given container, above anything already in it,
 * and routes the D-pad: OK opens the card, left on the first card and the Menu key open the
 * drawer, down and up leave the row.
 */
package com.zalrevan.app.ui.home

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrevan.app.R

object ApprovedHomeCards {
    data class Destination(val sectionKey: String, val title: String, val artwork: Int)

    private const val CARD_WIDTH_DP = 176
    private const val CARD_HEIGHT_DP = 99
    private const val FOCUSED_SCALE = 1.08f

    val destinations: List<Destination> = listOf(
        Destination("today_games", "Jogos de Hoje", R.drawable.visual_top_sports),
        Destination("movies", "Filmes", R.drawable.visual_top_movies),
        Destination("series", "Séries", R.drawable.visual_top_series),
        Destination("animes", "Animes", R.drawable.visual_top_animes),
        Destination("doramas", "Doramas", R.drawable.visual_top_doramas),
        Destination("kids", "Infantil", R.drawable.visual_top_kids),
        Destination("dramas", "Dramas", R.drawable.visual_top_dramas),
        Destination("documentaries", "Documentários", R.drawable.visual_top_documentaries),
        Destination("religious", "Religiosos", R.drawable.visual_top_religious),
    )

    fun populate(
        container: ViewGroup,
        onCard: (key: String) -> Unit,
        onMenu: () -> Unit,
        onDown: () -> Unit,
        onUp: () -> Unit,
    ) {
        val context = container.context
        // Truncates toward zero: 176 dp at density 1.5 is 264 px.
        fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
        val tv = context.packageName.endsWith(".tv")
        val shown = destinations.filter { tv || it.sectionKey != "today_games" }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(6), dp(12), dp(6), dp(12))
        }
        shown.forEachIndexed { index, destination ->
            val card = FrameLayout(context).apply {
                tag = "topdark:${destination.sectionKey}"
                isFocusable = true
                isClickable = true
                contentDescription = destination.title
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) defaultFocusHighlightEnabled = false
                background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(Color.parseColor("#170D21"))
                }
                clipToOutline = true
            }
            card.addView(
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageResource(destination.artwork)
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
            card.addView(
                TextView(context).apply {
                    text = destination.title
                    textSize = 15f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(Color.WHITE)
                    setShadowLayer(6f, 0f, 2f, Color.BLACK)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(10), 0, dp(10), dp(8))
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
            )
            card.setOnClickListener { onCard(destination.sectionKey) }
            card.setOnFocusChangeListener { view, hasFocus ->
                val scale = if (hasFocus) FOCUSED_SCALE else 1f
                view.animate().scaleX(scale).scaleY(scale).setDuration(120L).start()
                (view.background as? GradientDrawable)?.setStroke(if (hasFocus) dp(3) else 0, Color.WHITE)
            }
            card.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> { onDown(); true }
                    KeyEvent.KEYCODE_DPAD_UP -> { onUp(); true }
                    KeyEvent.KEYCODE_MENU -> { onMenu(); true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> if (index == 0) { onMenu(); true } else false
                    // Right on the last card stays on it instead of leaving the row.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> index == shown.lastIndex
                    else -> false
                }
            }
            row.addView(
                card,
                LinearLayout.LayoutParams(dp(CARD_WIDTH_DP), dp(CARD_HEIGHT_DP)).apply { marginEnd = dp(12) },
            )
        }
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            clipToPadding = false
            addView(row)
        }
        container.addView(scroll, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
