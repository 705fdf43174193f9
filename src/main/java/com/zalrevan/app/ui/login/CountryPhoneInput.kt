/*
 * Adds a country picker above an existing phone field and turns what the user typed into an
 * international number. The constructor finds the field's row, inserts a button directly above it
 * and restores the last chosen region. Picking a country in the dialog stores the region, relabels
 * the button and returns focus to the field. value() sends the text and the current region to
 * InternationalPhone.normalize. The field must already be attached inside a ViewGroup when this
 * object is built, because the row lookup and the insertion walk its parents.
 */
package com.zalrevan.app.ui.login

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

/** Country selector embedded immediately above the editable phone field. */
internal class CountryPhoneInput(
    private val context: Context,
    private val input: EditText,
) {
    private val preferences = context.getSharedPreferences("phone_country", Context.MODE_PRIVATE)
    private val regions = InternationalPhone.regions()
    /**
     * Uses the stored region only if it is one of the supported regions; if nothing is stored, or
     * the stored value is not supported, it falls back to BR.
     */
    private var region = preferences.getString("region", "BR").orEmpty().takeIf(regions::contains) ?: "BR"
    private val button = MaterialButton(context).apply {
        id = View.generateViewId()
        isFocusable = true
        // Converts 48 dp to pixels so the button meets a minimum touch-target height.
        minHeight = (48 * resources.displayMetrics.density).toInt()
    }

    init {
        val inputRow = findInputRow()
        val container = inputRow.parent as ViewGroup
        val position = container.indexOfChild(inputRow)
        // Inserting at the row's own index puts the button directly above the row and pushes the
        // row down by one position.
        container.addView(button, position, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        input.hint = "Número com código de área"
        (inputRow as? TextInputLayout)?.hint = "Número com código de área"
        // Sets the label now so the restored region shows before the user opens the dialog.
        render()
        button.setOnClickListener {
            MaterialAlertDialogBuilder(context)
                .setTitle("País do telefone")
                .setSingleChoiceItems(regions.map(InternationalPhone::label).toTypedArray(), regions.indexOf(region)) { dialog, which ->
                    region = regions[which]
                    // Stores the choice so the next instance starts on the same country.
                    preferences.edit().putString("region", region).apply()
                    render()
                    dialog.dismiss()
                    input.requestFocus()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    // Climbs to the child of the nearest LinearLayout, then past any TextInputLayout/FrameLayout wrappers.
    private fun findInputRow(): View {
        var current = input as View
        // TextInputLayout extends LinearLayout, so for an EditText in a FrameLayout inside a
        // TextInputLayout this loop stops at the FrameLayout. The next loop then climbs to the
        // TextInputLayout and stops when that layout's parent is a plain LinearLayout.
        while (current.parent is ViewGroup && current.parent !is LinearLayout) current = current.parent as View
        while (current.parent is TextInputLayout || current.parent is FrameLayout) current = current.parent as View
        return current
    }

    private fun render() {
        button.text = "País: ${InternationalPhone.label(region)}"
        button.contentDescription = "Selecionar país do telefone. ${InternationalPhone.label(region)}"
    }

    /**
     * Returns the normalized number, or null after marking the field with an error and focusing
     * it, so callers only need to stop on null.
     */
    fun value(): String? = InternationalPhone.normalize(input.text.toString(), region).also {
        if (it == null) {
            input.error = "Confira o país e o número completo."
            input.requestFocus()
        }
    }
}
