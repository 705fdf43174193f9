/*
 * Builds and shows a dialog that lists ways to send playback to a TV: mirroring the phone screen,
 * an optional Google Cast entry, and DLNA devices found by a coroutine discovery run. Two parallel
 * lists, labels and handlers, hold the rows. The adapter renders the labels, and a row click looks
 * up the handler at the same index. Discovery starts when the dialog appears and again on the
 * retry button, and each run first resets the rows to the base options. Dismissing the dialog
 * cancels any running discovery and calls onDismiss.
 */
package com.zalrevan.app.cast

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.zalrevan.app.cast.dlna.DlnaClient
import com.zalrevan.app.cast.dlna.DlnaDevice
import com.zalrevan.app.cast.dlna.DlnaException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Diálogo para escolher como transmitir para a TV: espelhamento da tela,
 * Google Cast ou aparelhos DLNA encontrados na rede.
 *
 * Usa um `ListView` próprio com `ArrayAdapter` em vez de `AlertDialog.setItems(array)`,
 * dentro de um `LinearLayout` vertical com altura definida na abertura do diálogo.
 */
class TvDevicePicker(
    private val context: Context,
    private val scope: CoroutineScope,
    private val client: DlnaClient,
    /**
     * Indica se a opção Google Cast deve ser oferecida.
     */
    private val googleCastAvailable: Boolean,
    private val onGoogleCast: () -> Unit,
    private val onMirror: () -> Unit,
    private val onDevice: (DlnaDevice) -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * The running discovery job. Each search replaces it and dismiss cancels it, so a finished
     * older run cannot append rows to a newer list.
     */
    private var discovery: Job? = null
    /**
     * Assigned when show creates the dialog. search reads it so that discovered devices are only
     * added while the dialog is still showing, and dismiss uses it to close the dialog.
     */
    private var dialog: AlertDialog? = null

    fun show() {
        val density = context.resources.displayMetrics.density
        val configuration = context.resources.configuration
        // Screens shorter than 280 dp get a one-line status text and a shorter status row.
        val compact = configuration.screenHeightDp < 280
        // Dialog height is the screen height minus 16 dp, kept within 160..380 dp and then
        // converted to pixels. For example, a 360 dp screen gives 344 dp, and a 600 dp screen is
        // capped at 380 dp.
        val maxHeight = dp(density, (configuration.screenHeightDp - 16).coerceIn(160, 380))

        // Layout raiz vertical com fundo arredondado e borda
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 16), dp(density, 8), dp(density, 16), dp(density, 4))
            background = GradientDrawable().apply {
                setColor(0xFF100D19.toInt())
                cornerRadius = dp(density, 18).toFloat()
                setStroke(dp(density, 1), 0xFF574074.toInt())
            }
        }

        // Título
        val title = TextView(context).apply {
            text = "Transmitir para a TV"
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
        }

        // Status
        val status = TextView(context).apply {
            textSize = 13f
            setTextColor(0xFFCAC2D8.toInt())
            maxLines = if (compact) 1 else 2
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
        }

        // Barra de progresso indeterminada
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
        }

        // Lista de rótulos e handlers — fonte verdadeira
        val labels = ArrayList<String>()
        // Must stay index-aligned with labels, because list row i runs handlers[i]. Both lists are
        // therefore always cleared and appended together.
        val handlers = ArrayList<() -> Unit>()

        // ArrayAdapter que se renderiza diretamente (não usa setItems array)
        val adapter = object : ArrayAdapter<String>(
            context, android.R.layout.simple_list_item_1, labels
        ) {
            // Restyles the TextView from simple_list_item_1 for every row. The cast depends on
            // that layout's root view being a TextView.
            override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    setTextColor(Color.WHITE)
                    textSize = 15f
                    minHeight = dp(density, 48)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(dp(density, 8), 0, dp(density, 8), 0)
                }
        }

        val list = ListView(context).apply {
            this.adapter = adapter
            divider = ColorDrawable(0x334D386C)
            dividerHeight = dp(density, 1)
            isVerticalScrollBarEnabled = true
        }

        // Rodapé com botões
        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        fun footerButton(label: String): Button {
            return Button(context).apply {
                text = label
                textSize = 14f
                isAllCaps = false
                setTextColor(0xFFDBC0FF.toInt())
                minimumWidth = 0
                minimumHeight = 0
                setPadding(dp(density, 12), 0, dp(density, 12), 0)
                background = GradientDrawable().apply {
                    setColor(0xFF21162F.toInt())
                    cornerRadius = dp(density, 12).toFloat()
                }
            }
        }
        val retry = footerButton("Buscar")
        val cancel = footerButton("Cancelar")
        footer.addView(retry, LinearLayout.LayoutParams(
            dp(density, 88), dp(density, 48)
        ))
        footer.addView(
            cancel,
            LinearLayout.LayoutParams(dp(density, 96), dp(density, 48)).apply {
                marginStart = dp(density, 8)
            }
        )

        // Local variable that shadows the field, so the listeners built below can refer to the
        // dialog. The field is assigned the same instance through also.
        lateinit var dialog: AlertDialog

        // Helper para construir a lista base
        fun baseOptions() {
            // Resets to the fixed rows, so Mirror is always row 0 and Google Cast, when offered,
            // is row 1. Discovered devices are appended after these rows.
            labels.clear(); handlers.clear()
            labels.add("Espelhar tela do celular")
            handlers.add(onMirror)
            if (googleCastAvailable) {
                labels.add("TVs com Google Cast")
                handlers.add(onGoogleCast)
            }
        }

        // Atualiza a lista exibida
        fun notifyList() { adapter.notifyDataSetChanged() }

        // Discovery
        var searchId = 0
        fun search() {
            val id = ++searchId
            // Cancelling first keeps an older search from appending its devices after this reset.
            discovery?.cancel()
            baseOptions(); notifyList()
            status.text = "Buscando TVs na rede Wi-Fi…"
            progress.visibility = View.VISIBLE
            discovery = scope.launch {
                try {
                    val devices = client.discover()
                    // Results are dropped if the dialog was dismissed while discovery was running.
                    if (this@TvDevicePicker.dialog?.isShowing == true) {
                        devices.forEach { d ->
                            labels.add(d.name)
                            handlers.add { onDevice(d) }
                        }
                        notifyList()
                        status.text = if (devices.isEmpty()) {
                            "Nenhuma TV na busca direta. Use as opções abaixo."
                        } else {
                            "Toque na sua TV. Os aparelhos devem estar no mesmo Wi-Fi."
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that a cancellation caused by dismiss or a new search is not
                    // shown as a network error in the status line.
                    throw e
                } catch (e: Exception) {
                    // A DlnaException's message is shown as it is. Any other failure shows a
                    // generic Wi-Fi hint instead.
                    status.text = if (e is DlnaException) e.message
                    else "Verifique a conexão Wi-Fi para buscar TVs."
                } finally {
                    // Runs on success, failure and cancellation, so the progress bar is hidden
                    // when the latest run ends.
                    if (id == searchId) progress.visibility = View.INVISIBLE
                }
            }
        }

        // Montar views no root
        root.addView(title, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(density, 32)
        ))
        root.addView(status, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(density, if (compact) 24 else 42)
        ))
        root.addView(progress, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(density, 3)
        ))
        // A height of 0 with weight 1 makes the list take the space left between the status row
        // and the footer. The list scrolls when its rows do not fit.
        root.addView(list, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        root.addView(footer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(density, 48)
        ).apply { topMargin = dp(density, 4) })

        dialog = AlertDialog.Builder(context)
            .setView(root, 0, 0, 0, 0)
            .create()
            .also { this.dialog = it }
            .apply {
                setOnDismissListener {
                    discovery?.cancel()
                    onDismiss()
                }
                // Discovery starts only once the dialog is visible, so the isShowing check inside
                // search passes for results that arrive while it stays open.
                setOnShowListener {
                    // A transparent window background lets the rounded corners and border of the
                    // root drawable show.
                    window?.setBackgroundDrawable(ColorDrawable(0))
                    // Width is the screen width minus 24 dp, capped at 520 dp. Height uses the
                    // maxHeight computed above.
                    window?.setLayout(
                        dp(density, (configuration.screenWidthDp - 24).coerceAtMost(520)),
                        maxHeight
                    )
                    search()
                }
                // listeners de botões
                retry.setOnClickListener { search() }
                cancel.setOnClickListener { dismiss() }

                // listener de click na lista — posição segura
                list.setOnItemClickListener { _, _, position, _ ->
                    val handler = handlers.getOrNull(position)
                    // A position with no matching handler is ignored.
                    if (handler != null) {
                        // Dismiss runs before the chosen handler, so discovery is cancelled and
                        // onDismiss is called before the selected action runs.
                        dismiss()
                        handler()
                    }
                }
            }
        dialog.show()
    }

    fun dismiss() {
        // Does nothing to the dialog before show, because the field is still null then.
        dialog?.dismiss()
        discovery?.cancel()
    }

    /**
     * Multiplies the value by the density and truncates the result. For example, 16 at density
     * 2.75 gives 44.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
}
