/*
 * Rebuilds the top of the series detail page for phones held upright, by moving views the binding
 * already holds into new containers instead of inflating copies. It works on the first child of
 * detailScroll: that child's first row is dropped, and a header, a layered banner and the play
 * button are put in at indexes 0 to 2. The back button, banner image, title and play button are
 * each detached from their current parent before being added again. The favorite glyph only
 * forwards clicks to btnMyList, so inList sets the glyph's starting look and nothing else.
 */
package com.zalrevan.app.ui.detail

import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrevan.app.R
import com.zalrevan.app.databinding.ActivityDetailBinding

object SeriesPresentation {
    fun apply(b: ActivityDetailBinding, inList: Boolean = false) {
        val host = b.root.context
        // Converts dp to pixels by truncating; at density 2.75, dp(48) gives 132 and dp(10) gives
        // 27.
        fun dp(value: Int): Int =
            (value * host.resources.displayMetrics.density).toInt()

        // On a package ending in ".tv" or in landscape, the method returns before touching any
        // view, so the layout stays as inflated.
        if (host.packageName.endsWith(".tv") ||
            host.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) return
        // If the scroll's first child is not a LinearLayout, nothing is changed.
        val page = b.detailScroll.getChildAt(0) as? LinearLayout ?: return

        // This is read before anything is inserted at index 0, so the later removal hits the
        // original first row and not the new header.
        val oldInfo = page.getChildAt(0)

        val header = LinearLayout(host).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(4), 0, dp(10))
        }

        // ViewGroup.addView throws when the child still has a parent, which is why every reused
        // view is removed from its parent first.
        b.btnBack.setImageResource(R.drawable.approved_back)
        b.btnBack.setBackgroundResource(R.drawable.approved_quiet)
        (b.btnBack.parent as? ViewGroup)?.removeView(b.btnBack)

        header.addView(
            b.btnBack,
            LinearLayout.LayoutParams(dp(48), dp(48))
        )

        // Width 0 with weight 1 makes the wordmark take the space left between the two 48dp
        // buttons.
        header.addView(
            ImageView(host).apply {
                setImageResource(R.drawable.zalrevan_wordmark)
                setPadding(dp(44), 0, dp(44), 0)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "TV Dark"
            },
            LinearLayout.LayoutParams(0, dp(52), 1f)
        )

        header.addView(
            TextView(host).apply {
                tag = "series_favorite"
                text = if (inList) "♥" else "♡"
                textSize = 34f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                isFocusable = true
                contentDescription = "Minha Lista"
                setBackgroundResource(R.drawable.approved_quiet)
                // The glyph holds no state of its own, and its text is not updated on click.
                setOnClickListener { b.btnMyList.performClick() }
            },
            LinearLayout.LayoutParams(dp(48), dp(48))
        )

        // Children draw in the order they are added, so the scrim covers the image and the text
        // column sits on top, pinned to the bottom.
        val banner = FrameLayout(host)
        (b.ivDetailBanner.parent as? ViewGroup)?.removeView(b.ivDetailBanner)
        banner.addView(
            b.ivDetailBanner,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        banner.addView(
            View(host).apply { setBackgroundResource(R.drawable.approved_hero_scrim) },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val bannerText = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), 0, dp(4), dp(14))
        }
        bannerText.addView(TextView(host).apply {
            text = "S É R I E"
            textSize = 12f
            setTextColor(Color.parseColor("#D573FF"))
        })
        (b.tvDetailTitle.parent as? ViewGroup)?.removeView(b.tvDetailTitle)
        b.tvDetailTitle.textSize = 28f
        bannerText.addView(
            b.tvDetailTitle,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) }
        )
        bannerText.addView(
            TextView(host).apply {
                text = "Seu próximo episódio, de onde você parou."
                textSize = 14f
                setTextColor(Color.parseColor("#CDBBD9"))
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) }
        )
        banner.addView(
            bannerText,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        )

        (b.btnPlayDetail.parent as? ViewGroup)?.removeView(b.btnPlayDetail)
        // By now the back button, title and play button have been detached, so dropping this row
        // does not take them with it.
        page.removeView(oldInfo)
        // -1 is MATCH_PARENT; the rows are 66dp, 265dp and 52dp tall, and the play button gets an
        // 8dp top margin.
        page.addView(header, 0, LinearLayout.LayoutParams(-1, dp(66)))
        page.addView(banner, 1, LinearLayout.LayoutParams(-1, dp(265)))
        page.addView(
            b.btnPlayDetail,
            2,
            LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(8) }
        )
        b.seasonSection.setPadding(0, 0, 0, 0)
    }
}
