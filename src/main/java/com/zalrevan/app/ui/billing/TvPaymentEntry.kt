/*
 * Shows keypad dialogs for TV remotes: one takes an 11-digit CPF before a PIX payment is
 * generated, and an optional second one takes a referral code. show opens the numeric dialog and,
 * through its referral button, the alphanumeric one. Both dialogs write into a local referralCode,
 * which submit receives with the CPF. entry builds the layout, the keypad grid, the D-pad focus
 * links and hardware-key handling around a typed value that only add changes. The dialog buttons
 * are wired in the show listener because getButton returns them only after the dialog is shown.
 */
package com.zalrevan.app.ui.billing

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zalrevan.app.data.CustomerPlan

object TvPaymentEntry {
    /**
     * Returns the CPF dialog. The referral dialog opened from it is never returned, and cancelling
     * it leaves referralCode as it was.
     */
    fun show(
        activity: Activity,
        plan: CustomerPlan,
        submit: (String, String) -> Unit,
    ): AlertDialog {
        // The submit closure reads this captured var when the CPF is confirmed, so it gets the
        // latest applied code, or the empty string if none was applied.
        var referralCode = ""
        return entry(
            activity = activity,
            title = "Pagar com PIX",
            message = "${plan.name} • ${java.text.NumberFormat.getCurrencyInstance(java.util.Locale("pt", "BR")).format(plan.price)}",
            alphanumeric = false,
            initialValue = "",
            actionLabel = "Gerar PIX",
            isValid = { it.length == 11 },
            invalidMessage = "Digite os 11 números do CPF.",
            onSubmit = { cpf -> submit(cpf, referralCode) },
            onReferralClick = { referralButton ->
                entry(
                    activity = activity,
                    title = "Código de indicação",
                    message = "Opcional • use as setas e OK para digitar",
                    alphanumeric = true,
                    initialValue = referralCode,
                    actionLabel = "Aplicar",
                    isValid = { true },
                    invalidMessage = "",
                    onSubmit = { value ->
                        referralCode = value
                        referralButton.text = if (value.isEmpty()) "Adicionar indicação (opcional)"
                        else "Indicação: $value • alterar"
                        referralButton.requestFocus()
                    },
                    onReferralClick = null,
                )
            },
        )
    }

    private fun entry(
        activity: Activity,
        title: String,
        message: String,
        alphanumeric: Boolean,
        initialValue: String,
        actionLabel: String,
        isValid: (String) -> Boolean,
        invalidMessage: String,
        onSubmit: (String) -> Unit,
        onReferralClick: ((TextView) -> Unit)?,
    ): AlertDialog {
        // Converts dp to pixels, truncating the result; at density 1.5, dp(7) gives 10.
        fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
        fun label(text: String, size: Float) = TextView(activity).apply {
            this.text = text
            textSize = size
            setTextColor(Color.WHITE)
            isFocusable = false
        }

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(4), dp(20), dp(4))
        }
        root.addView(label(message, 14f).apply { maxLines = 2 })

        val sensitive = label("", 24f).apply {
            tag = "payment-entry-value"
            gravity = Gravity.CENTER
        }
        root.addView(sensitive, LinearLayout.LayoutParams(-1, dp(38)))

        val prompt = label(
            if (alphanumeric) "Código opcional" else "CPF do titular • use as setas e OK",
            13f,
        )
        root.addView(prompt, LinearLayout.LayoutParams(-1, dp(22)))

        // This is the only copy of the typed text; refresh shows it and the positive-button check
        // reads it.
        var value = initialValue
        fun refresh() {
            sensitive.text = value.ifEmpty { if (alphanumeric) "—" else "Digite seu CPF" }
        }
        fun add(key: String) {
            value = when {
                key == "Limpar" -> ""
                key == "Apagar" -> value.dropLast(1)
                // Limpar and Apagar are matched first, so they still work at the cap of 14
                // characters (code) or 11 (CPF); at the cap any other key is ignored.
                value.length < (if (alphanumeric) 14 else 11) -> value + key
                else -> value
            }
            // This restores the default hint, replacing an invalidMessage left by a failed submit.
            prompt.text = if (alphanumeric) "Código opcional"
            else "CPF do titular • use as setas e OK"
            refresh()
        }

        refresh()
        val columns = if (alphanumeric) 6 else 3
        val keys = if (alphanumeric) {
            ('A'..'Z').map(Char::toString) + ('0'..'9').map(Char::toString) + listOf("Limpar", "Apagar")
        } else {
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "Limpar", "0", "Apagar")
        }
        // Each chunk becomes one row added to root, and flatMap gathers the keys back in row-major
        // order. The focus arithmetic depends on that order: with 3 columns, index 4 is row 1,
        // column 1.
        val keypad = keys.chunked(columns).map { rowKeys ->
            LinearLayout(activity).also { row ->
                rowKeys.forEach { key ->
                    label(key, if (alphanumeric) 15f else 18f).apply {
                        id = View.generateViewId()
                        tag = "payment-key:$key"
                        gravity = Gravity.CENTER
                        isClickable = true
                        isFocusable = true
                        setPadding(dp(3), 0, dp(3), 0)
                        background = GradientDrawable().apply {
                            setColor(0xFF351747.toInt())
                            cornerRadius = dp(7).toFloat()
                        }
                        setOnClickListener { add(key) }
                        com.zalrevan.app.util.TvActionFocus.install(this)
                        row.addView(
                            this,
                            LinearLayout.LayoutParams(0, dp(if (alphanumeric) 30 else 38), 1f).apply {
                                setMargins(dp(3), dp(2), dp(3), dp(2))
                            },
                        )
                    }
                }
            }.also(root::addView)
        }.flatMap { it.childLabels() }

        // This is null in the referral dialog itself, because it passes no callback, so no further
        // dialog can be nested.
        val referralButton = onReferralClick?.let { callback ->
            label("Adicionar indicação (opcional)", 14f).apply {
                id = View.generateViewId()
                gravity = Gravity.CENTER
                isClickable = true
                // The button passes itself, so the nested dialog's onSubmit can relabel it.
                setOnClickListener { callback(this) }
                com.zalrevan.app.util.TvActionFocus.install(this)
            }.also {
                root.addView(it, LinearLayout.LayoutParams(-1, dp(34)))
            }
        }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setView(root)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton(actionLabel, null)
            .create()
        // Buttons and the window exist only once the dialog is shown, so sizing, focus and click
        // wiring happen here.
        dialog.setOnShowListener {
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
            )
            // The width is the smaller of 620dp and the screen minus 48dp. At density 2 on a
            // 1920px screen that is min(1240, 1824) = 1240px.
            dialog.window?.setLayout(
                minOf(dp(620), activity.resources.displayMetrics.widthPixels - dp(48)),
                WindowManager.LayoutParams.WRAP_CONTENT,
            )
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            listOf(positive, negative).forEach(com.zalrevan.app.util.TvActionFocus::install)
            // Replacing the listener set through setPositiveButton stops the automatic dismiss, so
            // invalid input keeps the dialog open.
            positive.setOnClickListener {
                if (!isValid(value)) {
                    prompt.text = invalidMessage
                    keypad.first().requestFocus()
                } else {
                    // The dialog closes before onSubmit runs, so a callback that opens another
                    // dialog or relabels a view acts after this one is gone.
                    dialog.dismiss()
                    onSubmit(value)
                }
            }
            // D-pad navigation across the keypad grid, the referral button and the dialog buttons.
            keypad.forEachIndexed { index, key ->
                key.nextFocusUpId = if (index < columns) positive.id else keypad[index - columns].id
                // In the 12-key CPF grid with 3 columns, index 10 ("0") has 13 ≥ 12, so Down goes
                // to the positive button. In the 38-key code grid, index 32 (32 + 6 ≥ 38) does the
                // same.
                key.nextFocusDownId = if (index + columns >= keypad.size) positive.id
                else keypad[index + columns].id
                key.nextFocusLeftId = if (index % columns == 0) {
                    referralButton?.id ?: negative.id
                } else {
                    keypad[index - 1].id
                }
                // The last key is checked separately because the final code row holds only Limpar
                // and Apagar, so index 37 is not the last column.
                key.nextFocusRightId = if (index % columns == columns - 1 || index == keypad.lastIndex) {
                    positive.id
                } else {
                    keypad[index + 1].id
                }
            }
            positive.nextFocusLeftId = negative.id
            negative.nextFocusRightId = positive.id
            // Up from the positive button goes to Apagar, the last key in both grids, and Down
            // wraps to the first key.
            positive.nextFocusUpId = keypad.last().id
            positive.nextFocusDownId = keypad.first().id
            negative.nextFocusUpId = referralButton?.id ?: keypad.first().id
            negative.nextFocusDownId = keypad.first().id
            referralButton?.let {
                it.nextFocusUpId = keypad.last().id
                it.nextFocusDownId = positive.id
                it.nextFocusLeftId = negative.id
                it.nextFocusRightId = positive.id
            }
            keypad.first().requestFocus()
        }
        // This handles hardware or remote keys without the on-screen keypad. Digits and DEL work
        // in both modes, and letters only in the code dialog. Any other key returns false and
        // passes on.
        dialog.setOnKeyListener { _, keyCode, event ->
            val key = when (keyCode) {
                in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> (keyCode - KeyEvent.KEYCODE_0).toString()
                KeyEvent.KEYCODE_DEL -> "Apagar"
                in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> {
                    if (alphanumeric) ('A' + (keyCode - KeyEvent.KEYCODE_A)).toString() else null
                }
                else -> null
            } ?: return@setOnKeyListener false
            // The key is consumed on both down and up, but added only on up, so one press adds one
            // character.
            if (event.action == KeyEvent.ACTION_UP) add(key)
            true
        }
        dialog.show()
        return dialog
    }

    /**
     * Every child of a keypad row is a label TextView, so the cast holds for the rows built above.
     */
    private fun LinearLayout.childLabels(): List<TextView> = (0 until childCount).map {
        getChildAt(it) as TextView
    }
}
