/*
 * Blocks an activity with a non-cancellable dialog until the signed-in customer accepts the
 * current terms document, and remembers that acceptance per customer id in shared preferences.
 * check builds the dialog, fetches the document through request on the IO dispatcher and renders
 * its paragraphs. Saving is enabled only once a document has loaded and the box is ticked, and it
 * posts the document's version and sha256 back. A weak map keyed by activity holds at most one
 * open dialog per activity, and every dismissal path clears that entry through the dismiss
 * listener.
 */
package com.zalrevan.app.util

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.zalrevan.app.data.CustomerSessionStore

import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object TermsGate {
    /**
     * Weak keys let a finished activity be garbage-collected even if its entry is never removed
     * explicitly, although the dismiss listener normally removes it first.
     */
    private val open = WeakHashMap<AppCompatActivity, Dialog>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * Matched against the runtime simple class name, so these screens never show the gate.
     */
    private val skip = setOf("SplashActivity", "LoginActivity", "RegisterActivity", "RecoveryActivity")

    fun check(activity: AppCompatActivity) {
        if (skip.contains(activity.javaClass.simpleName)) return
        val session = CustomerSessionStore(activity)
        // Without both a token and a customer id there is no account to confirm for, so nothing is
        // shown.
        val token = session.token() ?: return
        val customerId = session.customerId() ?: return
        val key = customerId.toString()
        val prefs = activity.getSharedPreferences("zalrevan_terms_confirmed", Context.MODE_PRIVATE)
        // A stored confirmation also dismisses any dialog still open for this activity.
        if (prefs.getBoolean(key, false)) {
            open.remove(activity)?.dismiss()
            return
        }
        // Stops a second dialog from stacking when check is called again for the same activity
        // while one is already showing.
        if (open.containsKey(activity) || activity.isFinishing) return

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        // Registered before the network call starts, so the guard above sees it at once.
        open[activity] = dialog
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels. At density 2.0, dp(22) is 44 px.
        fun dp(value: Int) = (value * density).toInt()

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(20))
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF29103D.toInt(), 0xFF0D0815.toInt())).apply {
                cornerRadius = dp(18).toFloat()
            }
        }
        fun textView(message: String, size: Float, color: Int = 0xFFFFFFFF.toInt()) = TextView(activity).apply {
            text = message
            textSize = size
            setTextColor(color)
            setLineSpacing(dp(5).toFloat(), 1.1f)
        }
        root.addView(textView("ZALREVAN", 18f, 0xFFD18AFF.toInt()).apply { setTypeface(typeface, Typeface.BOLD) })
        root.addView(textView("Termos de uso e privacidade", 24f).apply { setTypeface(typeface, Typeface.BOLD) })
        root.addView(textView("Uma confirmação para sua conta, no celular, na TV e no WebView.", 16f, 0xFFD3C4DE.toInt()))

        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            isFocusable = true
            addView(body)
        }
        // Height 0 with weight 1 lets the scroll area fill whatever space the header, checkbox,
        // status and buttons leave.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val accept = CheckBox(activity).apply {
            text = "Li e aceito os termos de uso e a política de privacidade."
            textSize = 16f
            setTextColor(0xFFFFFFFF.toInt())
            isChecked = false
            visibility = View.GONE
        }
        root.addView(accept)
        val status = textView("Carregando o documento…", 15f, 0xFFE4C7F4.toInt())
        root.addView(status)

        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val exit = Button(activity).apply { text = "Sair" }
        // Starts disabled. Only the checkbox listener re-enables it, and only after a document has
        // loaded.
        val save = Button(activity).apply { text = "Aceitar e continuar"; isEnabled = false; setTextColor(0xFFFFFFFF.toInt()); backgroundTintList = ColorStateList.valueOf(0xFF9200D7.toInt()) }
        val retry = Button(activity).apply { text = "Tentar novamente"; visibility = View.GONE }
        actions.addView(exit, LinearLayout.LayoutParams(0, dp(56), 1f))
        actions.addView(retry, LinearLayout.LayoutParams(0, dp(56), 1f))
        // With weights 1:1:2, save takes half the row. When retry is GONE it takes no space, so
        // exit and save split the row 1:2.
        actions.addView(save, LinearLayout.LayoutParams(0, dp(56), 2f))
        root.addView(actions)
        // Because the dialog cannot be cancelled, this is the only way to leave without accepting.
        exit.setOnClickListener { activity.finishAffinity() }
        dialog.setContentView(root)
        dialog.setOnDismissListener { open.remove(activity) }
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Sizes the dialog to 94% of screen width and 92% of screen height. On a 1080x2400 screen
        // that is 1015 x 2208 px.
        dialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.94).toInt(), (activity.resources.displayMetrics.heightPixels * 0.92).toInt())

        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // Dismissing here also runs the dismiss listener, which drops this activity's map
                // entry.
                dialog.dismiss()
                activity.lifecycle.removeObserver(this)
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver)

        // Set only after a successful load. The save handler reads version and sha256 from it.
        var document: JSONObject? = null

        // Only remember the confirmation if the session still belongs to the same customer.
        fun confirmed() {
            // Re-reads the customer id because the session may have changed during the network
            // call. The dialog closes either way.
            if (session.customerId()?.toString() == key) prefs.edit().putBoolean(key, true).apply()
            dialog.dismiss()
        }

        fun load() {
            retry.visibility = View.GONE
            status.text = "Carregando o documento…"
            // lifecycleScope cancels this coroutine when the activity is destroyed, so the view
            // updates after the await run only while the activity is alive.
            activity.lifecycleScope.launch {
                try {
                    val response = withContext(Dispatchers.IO) { request(token, null) }
                    // If the server already records acceptance, the gate closes and the flag is
                    // stored without ever showing the text.
                    if (response.optBoolean("accepted", false)) {
                        confirmed()
                        return@launch
                    }
                    document = response
                    // Clears paragraphs left from an earlier attempt so that a retry does not
                    // duplicate them.
                    body.removeAllViews()
                    val paragraphs = response.getJSONArray("paragraphs")
                    for (index in 0 until paragraphs.length()) {
                        val paragraph = paragraphs.getString(index)
                        // The first paragraph, and any starting with the clause marker, is styled
                        // as a title: 20sp bold with 18dp top padding instead of 18sp with 8dp.
                        val isTitle = index == 0 || paragraph.startsWith("CLÁUSULA")
                        body.addView(textView(paragraph, if (isTitle) 20f else 18f, if (isTitle) 0xFFECCFFF.toInt() else 0xFFF3ECF9.toInt()).apply {
                            setPadding(0, dp(if (isTitle) 18 else 8), 0, dp(8))
                            if (isTitle) setTypeface(typeface, Typeface.BOLD)
                        })
                    }
                    accept.visibility = View.VISIBLE
                    status.text = ""
                    scroll.requestFocus()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (e: Exception) {
                    // Reached on network errors, non-2xx responses or a missing "paragraphs"
                    // array. The checkbox stays hidden, so save cannot be enabled.
                    status.text = "Não foi possível carregar. Confira sua conexão e tente novamente."
                    retry.visibility = View.VISIBLE
                }
            }
        }
        // Also requires a loaded document, so ticking alone never enables save.
        accept.setOnCheckedChangeListener { _, checked -> save.isEnabled = checked && document != null }
        retry.setOnClickListener { load() }
        save.setOnClickListener {
            // Both guards repeat the enable conditions in case the click arrives without them.
            val current = document ?: return@setOnClickListener
            if (!accept.isChecked) return@setOnClickListener
            // Disabling both controls prevents a double submit while the post is in flight.
            save.isEnabled = false
            accept.isEnabled = false
            status.text = "Salvando sua confirmação…"
            activity.lifecycleScope.launch {
                try {
                    val body = JSONObject()
                        .put("accepted", true)
                        .put("version", current.getString("version"))
                        .put("sha256", current.getString("sha256"))
                        .put("source", if (activity.packageName.endsWith(".tv")) "tv" else "mobile")
                    val result = withContext(Dispatchers.IO) { request(token, body) }
                    // Throws IllegalArgumentException unless the server confirms, which routes to
                    // the failure branch.
                    require(result.optBoolean("accepted", false))
                    confirmed()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (e: Exception) {
                    status.text = "Não foi possível salvar. Tente novamente."
                    accept.isEnabled = true
                    // Save comes back only if the box is still ticked.
                    save.isEnabled = accept.isChecked
                }
            }
        }
        load()
    }

    /**
     * A null body sends a GET to the terms endpoint, and a non-null body sends a JSON POST to its
     * accept path. The call blocks, so callers run it on Dispatchers.IO.
     */
    private fun request(token: String, body: JSONObject?): JSONObject {
        val builder = Request.Builder()
            .url("${"https://admin.example/admin-api/".trimEnd('/')}/api/v1/customer/terms${if (body == null) "" else "/accept"}")
            .header("Authorization", "Bearer $token")
        if (body != null) builder.post(body.toString().toRequestBody("application/json".toMediaType()))
        // use closes the response. A non-2xx status throws IllegalStateException, an absent body
        // throws via error, and malformed JSON throws JSONException; callers catch all of these.
        client.newCall(builder.build()).execute().use { response ->
            check(response.isSuccessful)
            return JSONObject(response.body?.string() ?: error("empty"))
        }
    }
}
