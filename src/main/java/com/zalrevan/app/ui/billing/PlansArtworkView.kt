/*
 * Draws a plan-picker screen over a fixed background image, placing each child at a rectangle
 * given in artwork pixel coordinates (1672×941 on TV builds, 1080×1920 otherwise). render()
 * rebuilds everything from a plan list: three plan columns, each with one price button per period,
 * plus back, support and pay actions, and it wires D-pad focus between them. select() records the
 * chosen plan and paint() restyles cards and buttons from that selection and the current focus.
 * onMeasure() scales every registered rectangle and font size to the measured size. Results leave
 * through the on* callbacks.
 */
package com.zalrevan.app.ui.billing

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalrevan.app.R
import com.zalrevan.app.data.CustomerPlan
import java.text.NumberFormat
import java.util.Locale

class PlansArtworkView(context: Context) : FrameLayout(context) {
    // A child placed at a rect in artwork pixel coordinates, with its font size in the same units.
    private data class Area(val view: View, val rect: Rect, val font: Float)
    /**
     * Chosen once from the package name suffix; it selects the artwork, every coordinate table,
     * the measuring rule and whether focus drives selection.
     */
    private val tv = context.packageName.endsWith(".tv")
    private val areas = mutableListOf<Area>()
    private val money = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
    /**
     * Card views keyed by maxConnections (1, 2 or 4), so paint() can outline the card of the
     * selected plan.
     */
    private val cards = linkedMapOf<Int, View>()
    /**
     * Holds only buttons that have a plan, keyed by plan id; unavailable buttons are left out, so
     * paint() restyles them with the other clickable areas instead.
     */
    private val buttons = linkedMapOf<Int, TextView>()
    private var selected: CustomerPlan? = null
    private var summary: TextView? = null
    private var pay: TextView? = null
    var onPurchase: ((CustomerPlan) -> Unit) = {}
    var onSelection: ((Int) -> Unit) = {}
    var onSupport: (() -> Unit) = {}
    var onBack: (() -> Unit) = {}
    var onCoupon: (() -> Unit) = {}
    init { setBackgroundColor(0xFF0B0B10.toInt()) }

    /**
     * The fill picks active before focused, while the stroke picks focused before active. Stroke
     * widths are 3, 2 or 1 dp and never less than 1px; corners are 14dp.
     */
    private fun glass(active: Boolean = false, focused: Boolean = false) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(when { active -> 0xFF8730C4.toInt(); focused -> 0x33694681; else -> 0xFF453B4E.toInt() }, when { active -> 0xFF220439.toInt(); focused -> 0x33241C32; else -> 0xFF0E0C12.toInt() })).apply { cornerRadius = resources.displayMetrics.density * 14; setStroke((resources.displayMetrics.density * (if (focused) 3 else if (active) 2 else 1)).toInt().coerceAtLeast(1), if (focused) 0xFFE3BCFF.toInt() else if (active) 0xFFBA91D5.toInt() else 0xFF50465E.toInt()) }
    /**
     * Every child must pass through here, because onMeasure() positions only the views listed in
     * areas.
     */
    private fun add(v:View,r:Rect,f:Float=0f):View{addView(v);areas+=Area(v,r,f);return v}
    private fun label(t:String,r:Rect,size:Float,bold:Boolean=false,center:Boolean=false)=TextView(context).apply{text=t;setTextColor(0xFFFFFFFF.toInt());includeFontPadding=false;gravity=if(center) Gravity.CENTER else Gravity.CENTER_VERTICAL;typeface=Typeface.create("sans-serif",if(bold) Typeface.BOLD else Typeface.NORMAL)}.also{add(it,r,size)}
    /**
     * The generated id is needed as a target for the nextFocus wiring in render(). The default API
     * 26+ focus highlight is turned off because paint() draws focus itself, and any change in
     * focus repaints.
     */
    private fun action(t:String,r:Rect,size:Float,click:()->Unit)=label(t,r,size,true,true).apply{id=View.generateViewId();tag="zalrevan:self_styled_focus";isFocusable=true;isFocusableInTouchMode=tv;isClickable=true;if(Build.VERSION.SDK_INT>=26)defaultFocusHighlightEnabled=false;background=glass();setOnClickListener{click()};setOnFocusChangeListener{_,_->paint()}}

    fun render(items: List<CustomerPlan>, selection: Int?) {
        // render() may run more than once, so all state is reset; stale areas entries would
        // otherwise keep sizing views that have been removed.
        removeAllViews(); areas.clear(); cards.clear(); buttons.clear(); selected=null; pay=null; summary=null
        val map = PlanCatalog.resolveTvAndMobile(items)
        // This is added first, so it sits beneath every later child; FIT_XY stretches it over the
        // full artwork rectangle.
        add(ImageView(context).apply { setImageResource(if(tv) R.drawable.plans_tv else R.drawable.plans_mobile); scaleType = ImageView.ScaleType.FIT_XY; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, if(tv) Rect(0,0,1672,941) else Rect(0,0,1080,1920))

        val back = action(if(tv) "‹" else "", if(tv) Rect(18,18,73,73) else Rect(39,48,122,132), 44f, onBack).apply { contentDescription = "Voltar" }
        val support = action("Suporte", if(tv) Rect(1460,22,1635,78) else Rect(900,40,1045,105), 24f, onSupport).apply { contentDescription = "Suporte" }
        add(View(context).apply{background=GradientDrawable(GradientDrawable.Orientation.TL_BR,intArrayOf(0xFF190C23.toInt(),0xFF0B0612.toInt()))}, if(tv) Rect(535,173,1622,748) else Rect(20,655,1060,1427))

        // Price buttons keyed by (column, row) for focus navigation.
        val grid=linkedMapOf<Pair<Int,Int>,TextView>()
        // Index x of each table is the column. screenX/rights bound the cards, tops/bottoms give
        // the rows, and buttonLefts/buttonRights inset the price buttons within a card.
        val screenX=if(tv) intArrayOf(552,904,1266) else intArrayOf(39,377,724); val rights=if(tv) intArrayOf(890,1250,1605) else intArrayOf(368,713,1051)
        val tops=if(tv) intArrayOf(373,489,601) else intArrayOf(927,1087,1247); val bottoms=if(tv) intArrayOf(479,592,705) else intArrayOf(1064,1225,1384)
        val buttonLefts=if(tv) intArrayOf(574,922,1285) else intArrayOf(59,397,744); val buttonRights=if(tv) intArrayOf(872,1233,1585) else intArrayOf(350,694,1031)
        // The order 1,4,2 puts Família in the middle column, beneath the MAIS ESCOLHIDO badge
        // added below.
        listOf(1,4,2).forEachIndexed { x, maxConnections ->
            val l=screenX[x]; val r=rights[x]; add(View(context),Rect(l,if(tv) 211 else 715,r,if(tv) 730 else 1413)).also{cards[maxConnections]=it}
            label(mapOf(1 to "INDIVIDUAL", 2 to "DUPLO", 4 to "FAMÍLIA")[maxConnections]!!, Rect(l,if(tv) 231 else 742,r,if(tv) 278 else 798), 45f, true, true)
            label(if(maxConnections==1) "1 tela\nsimultânea" else "$maxConnections telas\nsimultâneas",Rect(l,if(tv) 280 else 807,r,if(tv) 365 else 912),33f,center=true)
            PlanCatalog.Period.entries.forEachIndexed { y, period ->
                val plan=map[PlanCatalog.Slot(false,maxConnections,period)]
                // The click does nothing for an empty slot. On TV it also moves focus to pay so
                // that the purchase is one press away.
                val b=action("${period.label}\n${plan?.let{money.format(it.price)} ?: "Indisponível"}", Rect(buttonLefts[x],tops[y],buttonRights[x],bottoms[y]),32f){plan?.let{select(it); if(tv) pay?.requestFocus()}}
                // The span starts just after the first newline, so only the price line is
                // enlarged. For example, a 32f base at scale 1 gives a 46.4px price.
                b.text=SpannableString(b.text).apply { setSpan(RelativeSizeSpan(1.45f),b.text.indexOf('\n')+1,length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
                b.isEnabled=plan!=null; b.isFocusable=plan!=null; b.alpha=if(plan==null)0.5f else 1f
                b.contentDescription=if(plan!=null) "${plan.name}, ${period.label}, ${money.format(plan.price)}. Selecionar plano" else "Indisponível"
                grid[x to y]=b
                // This replaces the listener that action() set. On TV, merely focusing a price
                // selects its plan, and paint() then refreshes the focus look.
                plan?.let{buttons[it.id]=b; b.setOnFocusChangeListener{_,focus-> if(focus&&tv) select(it); paint()}}
            }
        }
        label("♛ MAIS ESCOLHIDO", if(tv) Rect(943,181,1212,225) else Rect(397,662,689,721), 25f, true, true).apply { setTextColor(0xFF171000.toInt()); background=GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,intArrayOf(0xFFFFE52B.toInt(),0xFFFFBF00.toInt())).apply{cornerRadius=resources.displayMetrics.density*24} }
        // pay must exist before select() runs and before the grid is wired, or it would stay
        // disabled and down-navigation could not reach it.
        pay=action("", if(tv) Rect(607,769,1504,877) else Rect(52,1550,1031,1695), 33f){ selected?.let(onPurchase) }.apply { isEnabled=false; contentDescription=if(tv)"Continuar pagamento: abrir QR Code" else "Pagar o plano selecionado" }

        // Preference order: the plan whose id matches selection, then the 4-screen monthly slot,
        // then any plan. With no plans, initial is null.
        val initial = map.values.firstOrNull { it.id == selection } ?: map[PlanCatalog.Slot(false,4,PlanCatalog.Period.MONTH)] ?: map.values.firstOrNull()
        initial?.let(::select)
        val initialButton = initial?.let { buttons[it.id] } ?: back
        // At the grid edges, left and right stay on the same button, up from the top row goes to
        // support, and down from the bottom row goes to pay.
        grid.forEach { (key, button) -> val (x,y)=key
            button.nextFocusLeftId = grid[(x-1) to y]?.id ?: button.id
            button.nextFocusRightId = grid[(x+1) to y]?.id ?: button.id
            button.nextFocusUpId = grid[x to (y-1)]?.id ?: support.id
            button.nextFocusDownId = grid[x to (y+1)]?.id ?: pay?.id ?: button.id
        }
        back.nextFocusRightId = support.id; support.nextFocusLeftId = back.id
        back.nextFocusDownId = initialButton.id; support.nextFocusDownId = initialButton.id
        pay?.nextFocusUpId = initialButton.id
        // The request is posted so that focus is taken after this pass, once the new children are
        // attached.
        if(tv) post{initialButton.requestFocus()}
        requestLayout()
    }

    private fun select(plan: CustomerPlan) { selected=plan
        summary?.text = "${mapOf(1 to "Individual", 2 to "Duplo", 4 to "Família")[plan.maxConnections]} · ${PlanCatalog.slot(plan)?.period?.label}\n${money.format(plan.price)}"
        // Up from pay returns to the selected plan's button, or -1 when it has none. onSelection
        // receives the plan id.
        pay?.isEnabled=true; pay?.nextFocusUpId=buttons[plan.id]?.id ?: -1; onSelection(plan.id); paint() }
    /**
     * The card whose maxConnections matches the selected plan gets a 3px highlighted stroke; the
     * others get 1px.
     */
    private fun paint() { cards.forEach{(conn,v)-> v.background=GradientDrawable(GradientDrawable.Orientation.TL_BR,intArrayOf(0xFF302536.toInt(),0xFF0E0A13.toInt(),0xFF211627.toInt())).apply{cornerRadius=resources.displayMetrics.density*18; setStroke(if(selected?.maxConnections==conn)3 else 1,if(selected?.maxConnections==conn)0xFFBC74E9.toInt() else 0xFF584161.toInt())}}
        buttons.forEach { (id,b)-> b.isSelected=selected?.id==id; b.background=glass(b.isSelected,b.hasFocus()) }
        // This covers back, support, pay and unavailable price buttons. pay has its own rounded
        // focus outline, and any of these loses its background entirely when unfocused.
        areas.map{it.view}.filter{it.isClickable && buttons.values.none{b->b===it}}.forEach{it.background=if(it===pay&&it.hasFocus()) GradientDrawable().apply{setColor(0x15FFF0DB);cornerRadius=resources.displayMetrics.density*35;setStroke(3,0xFFFFECD1.toInt())} else if(it.hasFocus()) glass(focused=true) else null}
    }
    // Scales the artwork coordinates of every area to the measured size.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // TV builds use both measured dimensions. Otherwise height follows width at 1080:1920, so
        // a width of 540 gives a height of 960.
        val width=MeasureSpec.getSize(widthMeasureSpec); val height=if(tv) MeasureSpec.getSize(heightMeasureSpec) else (width*1920f/1080f).toInt()
        val scaleX=width/(if(tv)1672f else 1080f); val scaleY=height/(if(tv)941f else 1920f)
        // On that 540-wide phone the scale is 0.5, so back's rectangle (39,48,122,132) gets
        // margins of 19,24, a size of 41×42, and a font of 44f becomes 22px. Fonts use the smaller
        // scale so that text fits in both directions.
        areas.forEach { (view, r, font) -> view.layoutParams = LayoutParams((r.width()*scaleX).toInt(), (r.height()*scaleY).toInt()).apply { leftMargin=(r.left*scaleX).toInt(); topMargin=(r.top*scaleY).toInt() }; if(view is TextView) view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font*minOf(scaleX,scaleY)) }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY))
    }
    fun showAmount(amount: Double) = Unit
    fun showCoupon(label: String) = Unit
}
