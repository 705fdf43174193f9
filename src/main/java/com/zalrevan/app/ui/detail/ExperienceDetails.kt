/*
 * Reworks the detail screen once, at construction, by moving the existing binding views into a new
 * hero block at the top of the scroll container and inserting a cast section just before the
 * similar-titles section. The hero stacks the banner, two gradient overlays, a row holding the
 * poster beside (TV) or above (phone) the title, buttons and synopsis, and a back button on top.
 * After that, update is called with each Content: it always reloads the poster, but fetches the
 * cast only when the type and id pair changes. The Actors adapter renders the fetched list as a
 * horizontal row of focusable cards.
 */
package com.zalrevan.app.ui.detail

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevan.app.R
import com.zalrevan.app.databinding.ActivityDetailBinding
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.model.Content
import com.zalrevan.app.model.ContentType
import com.zalrevan.app.util.GlideSafety
import com.zalrevan.app.util.TvCardFocus
import kotlinx.coroutines.launch

/** Rebuilds the detail header as a hero banner with poster and adds a cast row. */
class ExperienceDetails(private val activity: AppCompatActivity, private val b: ActivityDetailBinding) {
    data class Actor(val name:String, val character:String, val photo:String?)
    /**
     * The TV flag comes only from the package-name suffix and selects the horizontal row plus the
     * larger paddings, poster and title sizes below.
     */
    private val tv = activity.packageName.endsWith(".tv"); private val poster = ImageView(activity).apply { scaleType=ImageView.ScaleType.FIT_CENTER; contentDescription="Capa" }
    private val castSection=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL}
    private val castStatus=TextView(activity).apply{text="Carregando elenco…";setTextColor(Color.LTGRAY);textSize=14f}
    private val castList=RecyclerView(activity).apply{layoutManager=LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false);isFocusable=false;clipToPadding=false;setPadding(dp(6),dp(6),dp(6),dp(10));itemAnimator=null}
    /**
     * loadedIdentity holds the "type:id" of the last cast request; starting empty makes the first
     * update always fetch. dp truncates, so 24 at density 1.5 gives 36 px.
     */
    private var loadedIdentity=""; private fun dp(n:Int)=(n*activity.resources.displayMetrics.density).toInt()
    private fun detach(v:View){(v.parent as? ViewGroup)?.removeView(v)}
    init {
        // The scroll view's first child must be a LinearLayout, or this cast throws.
        val scroll=b.detailScroll.getChildAt(0) as LinearLayout
        // Walk up from the synopsis to the direct child of the scroll container that holds it
        val originalHeader=scroll.getChildAt(0); val originalInfoStart=b.tvSynopsis.let { var v:View=it; while (v.parent is View && v.parent!=scroll) v=v.parent as View; v }
        // The banner is re-parented at full alpha, and the overlays added after it draw on top in
        // order, a left-to-right fade and then a bottom fade.
        val hero=FrameLayout(activity).apply{
            detach(b.ivDetailBanner); b.ivDetailBanner.alpha=1f; addView(b.ivDetailBanner,FrameLayout.LayoutParams(-1,-1))
            addView(View(activity).apply{background=GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,intArrayOf(Color.parseColor("#F5090710"),Color.parseColor("#88090710"),Color.TRANSPARENT))},FrameLayout.LayoutParams(-1,-1))
            addView(View(activity).apply{background=GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,intArrayOf(Color.TRANSPARENT,Color.parseColor("#090610")))},FrameLayout.LayoutParams(-1,-1))
        }
        val row=LinearLayout(activity).apply{orientation=if(tv) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL; gravity=Gravity.CENTER_VERTICAL; setPadding(dp(if(tv)28 else 12),dp(48),dp(if(tv)28 else 12),dp(24))}
        row.addView(poster, LinearLayout.LayoutParams(dp(if(tv)155 else 100),dp(if(tv)232 else 150)).apply{rightMargin=dp(24);bottomMargin=dp(12)})
        val info=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL}
        // Every moved view is detached first because addView throws for a view that still has a
        // parent; the tvYear row moves as one unit.
        val headerParent=b.tvYear.parent as View; detach(headerParent); listOf(b.tvType,b.tvDetailTitle,b.btnPlayDetail,b.btnMyList,b.tvSynopsis,b.tvSynopsisToggle).forEach(::detach)
        b.tvDetailTitle.textSize=if(tv)32f else 28f; b.tvDetailTitle.maxLines=3; b.tvType.visibility=View.GONE
        info.addView(b.tvDetailTitle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(8)})
        info.addView(headerParent, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(12)})
        info.addView(b.btnPlayDetail, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(52)).apply{topMargin=dp(18)})
        info.addView(b.btnMyList, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)).apply{topMargin=dp(8)})
        b.tvSynopsis.maxLines=4; info.addView(b.tvSynopsis, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(16)})
        info.addView(b.tvSynopsisToggle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,dp(48)))
        // On TV, width 0 with weight 1 lets the info column take the space left beside the poster.
        row.addView(info, if(tv) LinearLayout.LayoutParams(0,-2,1f) else LinearLayout.LayoutParams(-1,-2)); hero.addView(row, FrameLayout.LayoutParams(-1,-2))
        // Added last so the back button draws above the row at the top-start corner.
        val back=b.btnBack; detach(back); hero.addView(back, FrameLayout.LayoutParams(dp(44),dp(44),Gravity.START or Gravity.TOP))
        // The synopsis may already sit inside the first child, in which case only that child is
        // removed; the hero then becomes index 0.
        scroll.removeView(originalHeader); if(originalInfoStart!=originalHeader) scroll.removeView(originalInfoStart); scroll.addView(hero,0,LinearLayout.LayoutParams(-1,-2))
        castSection.addView(TextView(activity).apply{text="Elenco";textSize=24f;setTextColor(Color.WHITE);setTypeface(null,Typeface.BOLD)}, LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=dp(14)})
        castSection.addView(castStatus); castSection.addView(castList, LinearLayout.LayoutParams(-1,dp(210)))
        // If similarSection is not a direct child, indexOfChild yields -1 and addView appends the
        // cast section at the end.
        scroll.addView(castSection, scroll.indexOfChild(b.similarSection), LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(24);bottomMargin=dp(24)})
        // Down from play goes to My List, and My List gets no forced downward target.
        b.btnMyList.nextFocusDownId=View.NO_ID; b.btnPlayDetail.nextFocusDownId=b.btnMyList.id
    }
    /**
     * The poster reloads on every call, while a repeated type:id returns early so the cast is not
     * fetched twice for the same title.
     */
    fun update(c:Content){GlideSafety.requestManager(poster)?.load(c.posterUrl)?.fitCenter()?.into(poster);val id="${c.type}:${c.id}";if(id==loadedIdentity)return;loadedIdentity=id
        // The id check drops a response that arrives after a different title was requested, and
        // the finishing and destroyed checks drop it once the activity is going away.
        activity.lifecycleScope.launch{val payload=ScreenApiGateway.cast(if(c.type==ContentType.SERIES)"series" else "vod",c.id);if(!activity.isFinishing&&!activity.isDestroyed&&id==loadedIdentity){
            // A null payload or missing "cast" array gives an empty list, and entries that are not
            // objects or lack a name are skipped by runCatching.
            val actors=payload?.getAsJsonArray("cast")?.mapNotNull{runCatching{val o=it.asJsonObject;Actor(o.get("name").asString,o.get("character")?.takeUnless{it.isJsonNull}?.asString.orEmpty(),o.get("photo")?.takeUnless{it.isJsonNull}?.asString)}.getOrNull()}.orEmpty()
            // A null payload is treated as a failed load: the status becomes focusable, and
            // clicking it clears loadedIdentity so that calling update again performs a real
            // fetch.
            castStatus.visibility=if(actors.isEmpty()) View.VISIBLE else View.GONE; castStatus.text=if(payload==null)"Não foi possível carregar o elenco. Pressione para tentar novamente." else "Elenco não informado para este título."; castStatus.isFocusable=payload==null; castStatus.isClickable=payload==null; castStatus.setOnClickListener{loadedIdentity="";update(c)}
            // A new adapter replaces the old one on each completed load.
            castList.visibility=if(actors.isEmpty())View.GONE else View.VISIBLE; castList.adapter=Actors(actors)}}}
    /**
     * Each card is 118dp wide and fills the 210dp list height, with a 130dp photo above two-line
     * name and role texts.
     */
    inner class Actors(val data:List<Actor>):RecyclerView.Adapter<Actors.Holder>(){override fun onCreateViewHolder(parent:ViewGroup,type:Int):Holder{val card=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(6),dp(6),dp(6),dp(6));setBackgroundResource(R.drawable.tv_player_control);layoutParams=RecyclerView.LayoutParams(dp(118),-1).apply{rightMargin=dp(12)}}; val photo=ImageView(activity).apply{scaleType=ImageView.ScaleType.CENTER_CROP}; val name=TextView(activity).apply{textSize=13f;setTextColor(Color.WHITE);maxLines=2}; val role=TextView(activity).apply{textSize=12f;setTextColor(Color.LTGRAY);maxLines=2}
            card.addView(photo,LinearLayout.LayoutParams(-1,dp(130)));card.addView(name);card.addView(role);TvCardFocus.install(card);return Holder(card,photo,name,role)}
        /**
         * A null photo or a failed load both end on the silhouette drawable.
         */
        override fun onBindViewHolder(h:Holder,p:Int){val a=data[p];h.name.text=a.name;h.role.text=a.character;h.card.contentDescription="${a.name}, ${a.character}";GlideSafety.requestManager(h.photo)?.load(a.photo)?.placeholder(R.drawable.actor_silhouette)?.error(R.drawable.actor_silhouette)?.centerCrop()?.into(h.photo)}
        /**
         * Clearing the Glide request on recycle keeps an earlier actor's image from landing in a
         * reused card.
         */
        override fun getItemCount()=data.size;override fun onViewRecycled(h:Holder){GlideSafety.clear(h.photo);super.onViewRecycled(h)};inner class Holder(val card:LinearLayout,val photo:ImageView,val name:TextView,val role:TextView):RecyclerView.ViewHolder(card)}
}
