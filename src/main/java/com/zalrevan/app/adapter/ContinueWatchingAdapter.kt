/*
 * Shows resume cards built entirely in code, fills them from stored watch progress, and passes
 * taps and long presses to the caller's callbacks. submit replaces the whole list and redraws it.
 * onCreateViewHolder builds one card tree per holder, and onBindViewHolder fills that tree for
 * each item, reading the progress stores on every bind. Item ids come from the content's type and
 * id, so RecyclerView can match views to the same title across submits.
 */
package com.zalrevan.app.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.zalrevan.app.data.EpisodeProgressStore
import com.zalrevan.app.data.WatchProgressStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.util.ArtworkUrl
import com.zalrevan.app.util.GlideSafety
import com.zalrevan.app.util.StableId
import com.zalrevan.app.util.TvCardFocus

class ContinueWatchingAdapter(
    private val open: (Content) -> Unit,
    private val remove: (Content) -> Unit,
) : RecyclerView.Adapter<ContinueWatchingAdapter.Holder>() {
    private var items: List<Content> = emptyList()

    init {
        // This must run before the adapter is attached, because RecyclerView rejects the change
        // once observers are registered.
        setHasStableIds(true)
    }

    fun submit(items: List<Content>) {
        // The list is copied, so later edits to the caller's list cannot change items without a
        // notify.
        this.items = items.toList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        // Converts dp to pixels and truncates the result: at density 2.0, 490 dp becomes 980 px.
        fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
        // A TV build is detected by its package suffix and gets a fixed 490 dp card. Phones get
        // the screen width minus 32 dp, so a 360 dp screen gives a 328 dp card, and the 6 dp
        // margins on each side bring it to 340 dp.
        val tv = context.packageName.endsWith(".tv")
        val width = if (tv) 490 else context.resources.configuration.screenWidthDp - 32
        val height = 114
        val card = MaterialCardView(context).apply {
            layoutParams = RecyclerView.LayoutParams(dp(width), dp(height)).apply { setMargins(dp(6), dp(6), dp(6), dp(6)) }
            radius = dp(14).toFloat()
            setCardBackgroundColor(Color.parseColor("#170D21"))
            strokeColor = Color.parseColor("#76538E")
            strokeWidth = dp(1)
        }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(10), dp(12), dp(10))
        }
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        row.addView(image, LinearLayout.LayoutParams(dp(if (tv) 130 else 92), LinearLayout.LayoutParams.MATCH_PARENT))
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), 0, 0, 0)
        }
        val title = label(context, if (tv) 18f else 16f, "#FFFFFF").apply { setTypeface(null, Typeface.BOLD) }
        val subtitle = label(context, 12f, "#C9B7D8")
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressTintList = ColorStateList.valueOf(Color.parseColor("#C840FF"))
        }
        val time = label(context, 12f, "#C9B7D8")
        body.addView(title)
        body.addView(subtitle)
        body.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(4)).apply { topMargin = dp(8); bottomMargin = dp(6) })
        body.addView(time)
        row.addView(body, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val play = label(context, 22f, "#FFFFFF").apply { text = "  ▶" }
        row.addView(play)
        card.addView(row)
        TvCardFocus.install(card)
        return Holder(card, image, title, subtitle, progress, time)
    }

    private fun label(context: Context, textSize: Float, color: String): TextView =
        TextView(context).apply {
            setTextSize(textSize)
            setTextColor(Color.parseColor(color))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val content = items[position]
        // get may return null. In that case the subtitle is empty, the bar shows 0 and the time
        // line formats zero for both values.
        val progress = WatchProgressStore(holder.card.context).get(content)
        holder.title.text = content.title
        holder.subtitle.text = progress?.playbackTitle.orEmpty()
        holder.bar.progress = WatchProgressStore(holder.card.context).progressPercent(content) ?: 0
        holder.time.text = "${EpisodeProgressStore.time(progress?.positionMs ?: 0L)} de ${EpisodeProgressStore.time(progress?.durationMs ?: 0L)}"
        // The banner is preferred and the poster is the fallback. If requestManager returns null,
        // the safe-call chain skips the load entirely.
        GlideSafety.requestManager(holder.image)?.load(ArtworkUrl.banner(content.bannerUrl ?: content.posterUrl))?.centerCrop()?.into(holder.image)
        // Listeners are replaced on every bind, so a recycled card always acts on the content it
        // currently shows. The long-press handler returns true to consume the event.
        holder.card.setOnClickListener { open(content) }
        holder.card.setOnLongClickListener { remove(content); true }
        // This reuses the time text set above, so it must stay after that assignment.
        holder.card.contentDescription = "Continuar ${content.title}, ${holder.time.text}"
    }

    override fun getItemCount(): Int = items.size
    /**
     * The id is built from type and id with a resume prefix. Two entries with the same type and id
     * would therefore get the same id.
     */
    override fun getItemId(position: Int): Long = StableId.from("resume:${items[position].type}:${items[position].id}")

    class Holder(
        val card: MaterialCardView,
        val image: ImageView,
        val title: TextView,
        val subtitle: TextView,
        val bar: ProgressBar,
        val time: TextView,
    ) : RecyclerView.ViewHolder(card)
}
