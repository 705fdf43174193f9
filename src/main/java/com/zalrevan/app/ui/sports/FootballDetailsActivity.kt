/*
 * Shows one football match as a bundled web page below a back button, and feeds that page match
 * JSON. A request filter serves page files from the app's assets, passes three https hosts through
 * and blanks every other request. A lifecycle coroutine refreshes the payload every 30 seconds
 * while the screen is started. Each update reaches the page through render, which waits for
 * onPageFinished.
 */
package com.zalrevan.app.ui.sports

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalrevan.app.data.ScreenApiGateway
import com.zalrevan.app.util.TvActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FootballDetailsActivity : TvActivity() {
    private lateinit var web: WebView
    private var payload: JsonObject? = null
    private var pageReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or text that does not parse as a JSON object closes the screen before
        // any view exists.
        val game = intent.getStringExtra("game")?.let {
            runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull()
        } ?: run { finish(); return }
        val id = game.get("id")?.asString.orEmpty()
        // The id must be exactly 20 lowercase hex characters, because it is passed to
        // ScreenApiGateway.footballDetails.
        if (!Regex("[a-f0-9]{20}").matches(id)) { finish(); return }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF08060E.toInt())
        }
        root.addView(Button(this).apply {
            text = "‹ Voltar aos jogos"; isAllCaps = false; setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xFF281435.toInt())
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (48 * resources.displayMetrics.density).toInt()
        ))
        web = WebView(this).apply {
            setBackgroundColor(0xFF08060E.toInt())
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.domStorageEnabled = false
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    val uri = request.url
                    // This host is never fetched from the network; its paths map into the
                    // sports-center asset folder.
                    if (uri.host == "appassets.androidplatform.net") {
                        val path = uri.path.orEmpty().removePrefix("/sports/")
                        // Blank paths, absolute paths and paths containing ".." get an empty
                        // response, which keeps reads inside sports-center.
                        if (".." in path || path.startsWith("/") || path.isBlank()) {
                            return WebResourceResponse("text/plain", "UTF-8", null)
                        }
                        // For example, /sports/index.html opens sports-center/index.html as
                        // text/html. Any other extension is labelled image/webp, and a missing
                        // asset yields an empty response.
                        return runCatching {
                            WebResourceResponse(
                                when {
                                    path.endsWith(".html") -> "text/html"
                                    path.endsWith(".js") -> "application/javascript"
                                    path.endsWith(".css") -> "text/css"
                                    path.endsWith(".png") -> "image/png"
                                    else -> "image/webp"
                                },
                                "UTF-8",
                                assets.open("sports-center/$path"),
                            )
                        }.getOrElse { WebResourceResponse("text/plain", "UTF-8", null) }
                    }
                    // Returning null lets the WebView load these https hosts normally. Any other
                    // scheme or host gets an empty body.
                    return when {
                        uri.scheme == "https" && (
                            uri.host == "vip.sportsfeed.example" ||
                                uri.host == "media.api-sports.io" ||
                                uri.host == "app.streamhub.example"
                            ) -> null
                        else -> WebResourceResponse("text/plain", "UTF-8", null)
                    }
                }

                // Pushes any payload that arrived before the page could receive it.
                override fun onPageFinished(view: WebView, url: String) {
                    pageReady = true
                    render()
                }

                // Returning true stops every link navigation, so the page never leaves the bundled
                // document.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ) = true
            }
        }
        root.addView(web, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        setContentView(root)
        web.loadUrl("https://appassets.androidplatform.net/sports/index.html")

        // The page first sees the intent's game with a loading status.
        payload = JsonObject().apply {
            add("game", game)
            addProperty("status", "loading")
            addProperty("tv", packageName.endsWith(".tv"))
        }
        lifecycleScope.launch {
            while (isActive) {
                // While the screen is only created or stopped, the fetch is skipped but the loop
                // keeps waiting, so refreshing resumes within 30 seconds of restart.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    try {
                        val next = ScreenApiGateway.footballDetails(id)
                            ?: JsonObject().apply { addProperty("status", "temporarily_unavailable") }
                        // The response's own game wins; otherwise the intent's copy is kept.
                        if (!next.has("game")) next.add("game", game)
                        next.addProperty("tv", packageName.endsWith(".tv"))
                        payload = next
                        render()
                    } catch (e: CancellationException) {
                        // Rethrows so that cancelling the scope is not reported as an outage.
                        throw e
                    } catch (e: Exception) {
                        // On error, the last payload keeps its data and only changes status.
                        payload?.addProperty("status", "temporarily_unavailable")
                        render()
                    }
                }
                delay(30_000)
            }
        }
    }

    private fun render() {
        // The payload's JSON text is inserted directly into the script as an object literal.
        // Before the page has finished loading, the call is skipped.
        if (pageReady) payload?.let { web.evaluateJavascript("window.renderMatch($it);", null) }
    }

    override fun onDestroy() {
        // The web view may be unset, because onCreate can finish early on bad input.
        if (::web.isInitialized) { web.stopLoading(); web.destroy() }
        super.onDestroy()
    }
}
