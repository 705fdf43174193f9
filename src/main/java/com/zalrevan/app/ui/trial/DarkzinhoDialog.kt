/*
 * Shows a full-screen, dimmed dialog that hosts a WebView, renders a bundled HTML popup in it and
 * drives that page from Kotlin. Each time the page finishes loading, draw passes the current state
 * to the page's draw function: the screen number, the challenge flag, a TV flag and the latest
 * challenge data. The page answers through the DarkActions bridge, whose perform method handles
 * each action on the UI thread. The challenge action fetches challenge data, switches to screen 5
 * and starts a ten-second refresh loop, while the copy and share actions look up an invite by slot
 * in that data. show must run first because it creates the WebView the other methods use, and
 * dismissing the dialog stops the loop and destroys the WebView.
 */
package com.zalrevan.app.ui.trial

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonObject
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.ui.billing.PlansActivity
import com.zalrevan.app.ui.support.SupportChannelDialog
import com.zalrevan.app.util.TvCompanionDialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * screen is the first screen sent to the page and is replaced once a challenge loads. afterClose
 * runs last in the dismiss listener, after the WebView has been destroyed.
 */
class DarkzinhoDialog(
    private val activity: AppCompatActivity,
    private val screen: Int,
    private val challengeAllowed: Boolean = true,
    private val afterClose: () -> Unit = {},
) {
    private val dialog = Dialog(activity)
    private lateinit var web: WebView
    // Holds the latest challenge response. While it is null, the payload has no challenge key, and
    // copy and share actions do nothing because no invite can be found.
    private var challenge: JsonObject? = null
    // Starts as screen, becomes 5 after the first successful challenge fetch and is never set
    // back.
    private var shownScreen = screen
    // Becomes non-null when the first refresh loop starts, so repeated challenge actions never
    // start a second loop. The dismiss listener cancels it.
    private var refreshJob: Job? = null

    fun show() {
        // Nothing is shown for an activity that is finishing or destroyed, and web stays
        // uninitialized in that case.
        if (activity.isFinishing || activity.isDestroyed) return
        web = WebView(activity).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = false
            settings.allowContentAccess = false
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            // Network loads are blocked and every navigation is swallowed by
            // shouldOverrideUrlLoading returning true, so the page stays on the bundled asset.
            settings.blockNetworkLoads = true
            addJavascriptInterface(Bridge(), "DarkActions")
            webViewClient = object : WebViewClient() {
                // Drawing waits for the page to finish loading, because the page's draw function
                // does not exist before then.
                override fun onPageFinished(view: WebView, url: String) = draw()

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = true
            }
        }
        dialog.setContentView(web)
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.72f)
        }
        // The refresh loop is cancelled and the bridge is removed before the WebView is destroyed.
        // Only after that does the caller's afterClose run.
        dialog.setOnDismissListener {
            refreshJob?.cancel()
            web.removeJavascriptInterface("DarkActions")
            web.destroy()
            afterClose()
        }
        dialog.show()
        // The full-screen layout is applied after show, so the window fills the screen.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        web.loadUrl("file:///android_asset/darkzinho/popup.html")
    }

    private fun draw() {
        if (!dialog.isShowing) return
        val payload = JsonObject().apply {
            addProperty("screen", shownScreen)
            addProperty("challengeAllowed", challengeAllowed)
            // The TV flag comes from the package name, so a package ending in ".tv" sends true.
            addProperty("tv", activity.packageName.endsWith(".tv"))
            challenge?.let { add("challenge", it) }
        }
        // The JsonObject prints as JSON, so the page receives an object literal such as
        // draw({"screen":5,"challengeAllowed":true,"tv":false}).
        web.evaluateJavascript("draw($payload)", null)
    }

    private fun loadChallenge() {
        // Without a stored token the action silently does nothing and shows no toast.
        val token = CustomerSessionStore(activity).token() ?: return
        activity.lifecycleScope.launch {
            try {
                challenge = CustomerApiGateway.trialChallenge(token)
                shownScreen = 5
                draw()
                if (refreshJob == null) {
                    // Refreshes the invite status every 10 seconds while the dialog is visible.
                    refreshJob = activity.lifecycleScope.launch {
                        // The loop checks isShowing before each ten-second wait. Cancelling the
                        // job on dismiss also interrupts a wait that is in progress.
                        while (dialog.isShowing) {
                            delay(10_000)
                            try {
                                challenge = CustomerApiGateway.trialChallenge(token)
                                if (dialog.isShowing) draw()
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Only a failure of the first fetch shows this toast. Failures while refreshing
                // are ignored.
                Toast.makeText(activity, "Não foi possível consultar seus convites. Tente novamente.", Toast.LENGTH_LONG).show()
            }
        }
    }

    inner class Bridge {
        @JavascriptInterface
        fun perform(action: String) {
            // JavaScript interface calls arrive off the main thread, so the work is moved onto the
            // UI thread before it touches views or the dialog.
            activity.runOnUiThread {
                if (!dialog.isShowing) return@runOnUiThread
                when {
                    action == "close" -> dialog.dismiss()
                    action == "plans" -> {
                        dialog.dismiss()
                        activity.startActivity(Intent(activity, PlansActivity::class.java))
                    }
                    action == "challenge" || action == "locked" -> loadChallenge()
                    action == "support" -> SupportChannelDialog.show(activity)
                    action.startsWith("copy:") || action.startsWith("share:") -> {
                        // The slot is the text after the colon, so "copy:2" gives 2. A value that
                        // is not a number, such as "copy:x", ends the action.
                        val slot = action.substringAfter(':').toIntOrNull() ?: return@runOnUiThread
                        // Uses the first entry in the challenge's invites array whose slot
                        // matches. If there is no match, or no challenge has loaded, invite is
                        // null.
                        val invite = challenge
                            ?.getAsJsonArray("invites")
                            ?.firstOrNull { it.asJsonObject.get("slot")?.asInt == slot }
                            ?.asJsonObject
                        // A null result from TrialInviteUrl.branded ends the action.
                        val url = TrialInviteUrl.branded(invite?.get("url")?.asString) ?: return@runOnUiThread
                        if (action.startsWith("copy:")) {
                            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Convite TV DARK", url))
                            Toast.makeText(activity, "Convite copiado", Toast.LENGTH_SHORT).show()
                        } else {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, "Conheça a TV Dark e ative seu teste grátis de 5 horas pelo meu convite: $url")
                            }
                            // The share branch shows the branded invite URL in TvCompanionDialog,
                            // along with a title and a line of instructions.
                            TvCompanionDialog.show(
                                activity,
                                "Compartilhar convite",
                                url,
                                "Escaneie com seu celular para compartilhar este convite com seu amigo.",
                            )
                        }
                    }
                }
            }
        }
    }
}
