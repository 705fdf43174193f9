/*
 * Builds a form for requesting a missing catalogue title, with every view made in code.
 * onCreateView makes a scrolling vertical box, and render fills it with either the form or a
 * confirmation screen, depending on received. Text typed into the fields is copied into the saved
 * strings by remember(), and those strings, together with key, lastPayload, selected and received,
 * go into the instance-state bundle. A submit checks the title, builds a JSON payload, reuses or
 * replaces the request key, and sends it through ScreenApiGateway. A reply of "received" sets
 * received and renders the form again as the confirmation.
 */
package com.zalrevan.app.ui.requests

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.zalrevan.app.MainActivity
import com.zalrevan.app.R
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.ui.trial.DarkzinhoDialog
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Lets the user request a missing title. The request key stays the same
 * while the payload is unchanged, so a retried submit is not duplicated.
 */
class ContentRequestFragment : Fragment() {
    /**
     * Sent as request_key and kept while the payload text stays the same. For example, a failed
     * submit of "Duna" retried unchanged reuses this key, while editing the title to "Duna 2"
     * first makes a new one.
     */
    private var key = UUID.randomUUID().toString()
    /**
     * JSON text of the last attempted payload, without request_key. Empty means nothing has been
     * attempted, so the first submit keeps the initial key.
     */
    private var lastPayload = ""
    /**
     * Index into kinds, restored from the bundle. It defaults to 0, which is the first entry.
     */
    private var selected = 0
    /**
     * The first value of each pair is sent as the payload's type. The second is the label shown on
     * the radio button and on the confirmation screen.
     */
    private val kinds = listOf("movie" to "Filme", "series" to "Série", "anime" to "Anime", "dorama" to "Dorama", "other" to "Outro")
    /**
     * The saved strings keep the field text after the view is destroyed, so render and the bundle
     * can use it.
     */
    private var savedTitle = ""
    private var savedDetails = ""
    private var savedNote = ""
    /**
     * These references are nulled in render and onDestroyView, so they only point at the fields
     * currently shown.
     */
    private var titleField: EditText? = null
    private var detailsField: EditText? = null
    private var noteField: EditText? = null
    /**
     * Makes render choose the confirmation screen over the form. It is saved in the bundle, so the
     * confirmation survives recreation.
     */
    private var received = false

    /**
     * Scales by screen density and truncates. At a density of 1.5, dp(14) gives 21 pixels.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    /**
     * Builds a new drawable on every call, so changing one button's stroke on focus leaves other
     * views alone. The non-primary case repeats one colour and so draws a flat fill.
     */
    private fun bg(primary: Boolean = false) = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT,
        if (primary) intArrayOf(0xFFC421EF.toInt(), 0xFF8100E9.toInt()) else intArrayOf(0xFF171021.toInt(), 0xFF171021.toInt())
    ).apply { cornerRadius = dp(14).toFloat(); setStroke(dp(1), 0xFF74488B.toInt()) }

    private fun text(s: String, size: Float = 16f) = TextView(requireContext()).apply {
        text = s; textSize = size; setTextColor(Color.WHITE); setPadding(0, dp(10), 0, dp(10))
    }

    /**
     * Focus gives the button full opacity and a 3dp white stroke. Losing focus sets 0.92 opacity
     * and the 1dp default stroke again.
     */
    private fun button(s: String, primary: Boolean = false, action: () -> Unit) = Button(requireContext()).apply {
        text = s; isAllCaps = false; textSize = 17f; setTextColor(Color.WHITE); background = bg(primary); minHeight = dp(56)
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(58)).apply { topMargin = dp(12) }
        setOnClickListener { action() }
        setOnFocusChangeListener { _, focused ->
            alpha = if (focused) 1f else 0.92f
            (background as? GradientDrawable)?.setStroke(dp(if (focused) 3 else 1), if (focused) 0xFFFFFFFF.toInt() else 0xFF74488B.toInt())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key falls back to the key generated at construction.
        savedInstanceState?.let {
            key = it.getString(KEY_SAVED, key)
            lastPayload = it.getString(PAYLOAD_SAVED, "")
            selected = it.getInt(TYPE_SAVED)
            savedTitle = it.getString(TITLE_SAVED, "")
            savedDetails = it.getString(DETAILS_SAVED, "")
            savedNote = it.getString(NOTE_SAVED, "")
            received = it.getBoolean(RECEIVED_SAVED)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copies the live field text first, so the bundle holds what is on screen and not an older
        // copy.
        remember()
        outState.putString(KEY_SAVED, key)
        outState.putString(PAYLOAD_SAVED, lastPayload)
        outState.putInt(TYPE_SAVED, selected)
        outState.putString(TITLE_SAVED, savedTitle)
        outState.putString(DETAILS_SAVED, savedDetails)
        outState.putString(NOTE_SAVED, savedNote)
        outState.putBoolean(RECEIVED_SAVED, received)
    }

    /**
     * Updates a saved string only when its field exists. After the view is gone, the last copied
     * values are kept.
     */
    private fun remember() {
        titleField?.let { savedTitle = it.text.toString() }
        detailsField?.let { savedDetails = it.text.toString() }
        noteField?.let { savedNote = it.text.toString() }
    }

    override fun onDestroyView() {
        // Must run before the references are nulled, or the last edits would be lost.
        remember()
        titleField = null
        detailsField = null
        noteField = null
        super.onDestroyView()
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read in onCreate.
     */
    companion object {
        private const val KEY_SAVED = "key"
        private const val PAYLOAD_SAVED = "payload"
        private const val TYPE_SAVED = "type"
        private const val TITLE_SAVED = "title"
        private const val DETAILS_SAVED = "details"
        private const val NOTE_SAVED = "note"
        private const val RECEIVED_SAVED = "received"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ScrollView(requireContext()).apply {
            setBackgroundColor(0xFF090511.toInt()); isFillViewport = true
            addView(LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(16), dp(24), dp(32))
                layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Relies on onCreateView having made the LinearLayout the only child of the ScrollView.
        render((view as ScrollView).getChildAt(0) as LinearLayout)
    }

    /**
     * Clears the box and rebuilds it from the saved state. It is called from onViewCreated, from
     * "Fazer outro pedido" and after a successful submit.
     */
    private fun render(box: LinearLayout) {
        box.removeAllViews()
        titleField = null
        detailsField = null
        noteField = null
        box.addView(ImageView(requireContext()).apply {
            setImageResource(R.drawable.zalrevan_wordmark)
            contentDescription = "ZALREVAN"
            adjustViewBounds = true
            layoutParams = LinearLayout.LayoutParams(dp(180), dp(54)).apply { gravity = Gravity.CENTER_HORIZONTAL }
        })
        // Confirmation branch. It returns early, so the field references stay null while it is
        // shown.
        if (received) {
            box.addView(text("✓", 64f).apply { gravity = Gravity.CENTER; setTextColor(0xFFD572FF.toInt()) })
            box.addView(text("Pedido enviado!", 30f).apply { setTypeface(null, Typeface.BOLD) })
            box.addView(text("Recebemos sua sugestão. Obrigado por ajudar a melhorar a ZALREVAN."))
            box.addView(text(savedTitle, 24f))
            // With Série selected and details "2ª temporada", this shows "Série · 2ª temporada".
            // Blank details show only the kind.
            box.addView(text(kinds[selected].second + if (savedDetails.isBlank()) "" else " · $savedDetails"))
            box.addView(text("Recebido"))
            // Starts a fresh request. It uses a new key and clears lastPayload, so the next submit
            // is not compared with the old one.
            box.addView(button("Fazer outro pedido", true) { received = false; key = UUID.randomUUID().toString(); lastPayload = ""; savedTitle = ""; savedDetails = ""; savedNote = ""; render(box) })
            box.addView(button("Voltar ao catálogo") { (requireActivity() as MainActivity).openHomeFromContentRequest() })
            return
        }
        box.addView(ImageView(requireContext()).apply {
            setImageResource(R.drawable.content_request_header)
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(140))
        })
        box.addView(text("O que você quer assistir?", 30f).apply { setTypeface(null, Typeface.BOLD) })
        box.addView(text("Peça um filme, série ou anime para o nosso catálogo."))
        box.addView(text("Tipo de conteúdo"))
        val group = RadioGroup(requireContext()).apply { orientation = RadioGroup.HORIZONTAL }
        // Each button gets a generated id so the RadioGroup can keep a single choice checked. A
        // click records the index in selected.
        kinds.forEachIndexed { i, kind -> group.addView(RadioButton(requireContext()).apply {
            id = View.generateViewId(); text = kind.second; setTextColor(Color.WHITE); buttonDrawable = null; setPadding(dp(16), dp(12), dp(16), dp(12))
            // The checked state is added before the empty state because a StateListDrawable uses
            // the first state that matches.
            background = StateListDrawable().apply { addState(intArrayOf(android.R.attr.state_checked), bg(true)); addState(intArrayOf(), bg()) }
            layoutParams = RadioGroup.LayoutParams(WRAP_CONTENT, dp(48)).apply { marginEnd = dp(6) }
            isChecked = selected == i; setOnClickListener { selected = i }
        }) }
        box.addView(HorizontalScrollView(requireContext()).apply { addView(group) })
        // The length filters cap the title at 180 characters, the details at 100 and the note at
        // 1000.
        titleField = renderField(box, "Nome do conteúdo", "Ex.: Interestelar", 180, savedTitle)
        detailsField = renderField(box, "Ano ou temporada (opcional)", "Ajuda a encontrar a versão certa", 100, savedDetails)
        noteField = renderField(box, "Observação (opcional)", "Dublado, legendado, episódio que falta…", 1000, savedNote, multiline = true)
        box.addView(text("Seu pedido será enviado com a identificação da sua conta.", 13f))
        val status = text("Conferindo disponibilidade…", 14f).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        box.addView(status)
        // Sending stays disabled until the service reports requests as enabled.
        var busy = false
        // The real click listener is set below. The one given here does nothing.
        val send = button("Enviar pedido", true) {}.apply { isEnabled = false }
        box.addView(send)
        box.addView(text("A disponibilidade depende do catálogo e dos fornecedores.", 13f))
        // A null reply or a missing "enabled" value leaves the button disabled and shows the
        // unavailable message.
        viewLifecycleOwner.lifecycleScope.launch {
            send.isEnabled = ScreenApiGateway.contentRequestsStatus()?.get("enabled")?.asBoolean == true
            status.text = if (send.isEnabled) "" else "Pedidos indisponíveis no momento. Tente novamente mais tarde."
        }
        send.setOnClickListener {
            // Ignores repeat clicks while a request is running or while sending is disabled.
            if (busy || !send.isEnabled) return@setOnClickListener
            remember()
            // The title is trimmed before it is counted, so " a " has length 1 and is rejected.
            if (savedTitle.trim().length < 2) {
                titleField?.error = "Informe o nome do conteúdo"
                titleField?.requestFocus()
                return@setOnClickListener
            }
            val payload = JsonObject().apply {
                addProperty("type", kinds[selected].first)
                addProperty("title", savedTitle.trim())
                addProperty("details", savedDetails.trim())
                addProperty("note", savedNote.trim())
            }
            // Compared before request_key is added, so the key does not affect the comparison.
            val text = payload.toString()
            // Changes the key only when an earlier attempt exists and its text differs. An
            // identical retry sends the same key again.
            if (lastPayload.isNotEmpty() && lastPayload != text) {
                key = UUID.randomUUID().toString()
            }
            lastPayload = text
            payload.addProperty("request_key", key)
            busy = true
            send.isEnabled = false
            send.text = "Enviando…"
            status.text = ""
            // Bound to the view's lifecycle, so the request is cancelled if the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val reply = ScreenApiGateway.submitContentRequest(payload)
                    // A rejected request keeps its key and payload. Closing the dialog focuses the
                    // title and selects its text for editing.
                    if (reply?.get("error")?.asString == "content_not_allowed") {
                        status.text = "A TV Dark não aceita pedidos de conteúdo adulto ou pornográfico e não disponibilizará esse tipo de conteúdo. Seu pedido não foi enviado. Você pode solicitar outro título."
                        DarkzinhoDialog(requireActivity() as AppCompatActivity, 7, false) { titleField?.requestFocus(); titleField?.selectAll() }.show()
                        return@launch
                    }
                    // Counts as saved only when status is "received" and id is not JSON null. Any
                    // other reply leaves the form in place for a retry with the same key.
                    val saved = reply?.get("status")?.asString == "received" && !reply.get("id").isJsonNull
                    if (saved) {
                        received = true
                        render(box)
                    } else status.text = "Não foi possível confirmar. Tente novamente; evitaremos duplicar seu pedido."
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    status.text = "Não foi possível confirmar o pedido. Tente novamente."
                } finally {
                    busy = false
                    send.isEnabled = true
                    send.text = "Enviar pedido"
                }
            }
        }
    }

    /**
     * Adds a label and an edit field to the box, fills the field with the saved value, and returns
     * it so the caller can keep the reference.
     */
    private fun renderField(box: LinearLayout, label: String, hint: String, length: Int, value: String, multiline: Boolean = false): EditText {
        box.addView(text(label))
        val field = EditText(requireContext()).apply {
            this.hint = hint; setText(value); setTextColor(Color.WHITE); setHintTextColor(0xFFC5EB04.toInt()); textSize = 16f
            setPadding(dp(16), dp(12), dp(16), dp(12)); background = bg()
            filters = arrayOf(InputFilter.LengthFilter(length))
            // A multiline field takes the multi-line flag in place of sentence capitalisation.
            inputType = InputType.TYPE_CLASS_TEXT or if (multiline) InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = if (multiline) 3 else 1
            maxLines = if (multiline) 5 else 1
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        box.addView(field)
        return field
    }
}
