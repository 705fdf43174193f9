/*
 * Hosts a local HTML sports page inside a WebView and bridges it to native code in both
 * directions. Kotlin pushes game data into the page through window.renderSports and
 * window.sportsError once the page counts as ready, and the page talks back by navigating to
 * /action/ URLs on the asset host, which the client cancels and turns into command calls. D-pad
 * and Enter keys go to window.tvSportsKey instead of moving native focus. State given before the
 * page is ready is kept in fields and replayed by send, and dispose must come last because it
 * destroys the WebView.
 */
package com.zalrevan.app.ui.sports

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.view.KeyEvent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import com.zalrevan.app.MainActivity
import com.zalrevan.app.data.FootballChannel
import com.zalrevan.app.data.FootballGame
import com.zalrevan.app.ui.profile.FavoritesActivity
import com.zalrevan.app.ui.profile.ProfileActivity
import com.zalrevan.app.ui.search.SearchActivity

class SportsCenterView(context: Context) : FrameLayout(context) {
    /**
     * Owner-supplied callbacks default to no-ops, so page actions that arrive before wiring do
     * nothing.
     */
    var onBack: () -> Unit = {}
    var onRefresh: () -> Unit = {}
    var onDetails: (FootballGame) -> Unit = {}
    var onChooseGame: (FootballGame) -> Unit = {}
    var onChooseChannels: (List<FootballChannel>) -> Unit = {}
    var selectedLeague = "Todos"
    private val web = WebView(context)
    /**
     * Holds the list from the last render; play and reminder look games up here by id, so ids from
     * the page resolve only against the latest render.
     */
    private var games: List<FootballGame> = emptyList()
    /**
     * Holds the JSON of the last render so send can replay it once the page is ready; it is null
     * until the first render.
     */
    private var data: String? = null
    /**
     * Set by onPageFinished for the index URL or by the page's ready action, and every
     * evaluateJavascript call is gated on it.
     */
    private var ready = false
    private var disposed = false
    /**
     * Raised by unavailable and cleared by the next render, so an error given before load is still
     * shown after the page finishes.
     */
    private var pendingError = false

    init {
        setBackgroundColor(0xFF030207.toInt())
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        web.setBackgroundColor(0xFF030207.toInt())
        // The page needs JavaScript for its render and key hooks, while file, content and DOM
        // storage access stay off and mixed content is refused.
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.domStorageEnabled = false
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                // Only /action/ paths on the asset host become commands, and /action/play?id=42
                // yields action play and id 42. Posting moves the command onto the UI queue and
                // rechecks disposed there; returning true means the WebView never navigates.
                if (!disposed && uri.scheme == "https" && uri.host == "appassets.androidplatform.net" && uri.path.orEmpty().startsWith("/action/")) {
                    val action = uri.path.orEmpty().removePrefix("/action/")
                    val gameId = uri.getQueryParameter("id").orEmpty()
                    post { if (!disposed) command(action, gameId) }
                }
                return true
            }

            // Newer overload: subframe navigations are ignored, and returning true cancels every
            // navigation.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (request.isForMainFrame && uri.scheme == "https" && uri.host == "appassets.androidplatform.net" && uri.path.orEmpty().startsWith("/action/")) {
                    post { if (!disposed) command(uri.path.orEmpty().removePrefix("/action/"), uri.getQueryParameter("id").orEmpty()) }
                }
                return true
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url
                val isLocal = uri.scheme == "https" && uri.host == "appassets.androidplatform.net" && uri.path.orEmpty().startsWith("/sports-hub/")
                if (isLocal) {
                    val file = uri.path.orEmpty().removePrefix("/sports-hub/")
                    // Only plain relative asset paths are served; anything else falls through and is blocked below.
                    if (!file.contains("..") && Regex("""[A-Za-z0-9/_.-]+""").matches(file)) {
                        // The MIME type comes from the extension; any other ending falls to
                        // image/webp, while app.js is served as application/javascript.
                        val mime = when {
                            file.endsWith(".html") -> "text/html"
                            file.endsWith(".js") -> "application/javascript"
                            file.endsWith(".css") -> "text/css"
                            file.endsWith(".svg") -> "image/svg+xml"
                            file.endsWith(".png") -> "image/png"
                            else -> "image/webp"
                        }
                        // A missing asset makes open throw, and runCatching turns that into null,
                        // which leaves the request to the WebView itself.
                        return runCatching { WebResourceResponse(mime, "UTF-8", context.assets.open("sports-hub/$file")) }.getOrNull()
                    }
                }
                val endpointAllowed = uri.scheme == "https" && uri.host in listOf("cdn.provider-one.example", "media.api-sports.io", "api.provider-two.example", "a.espncdn.com")
                // Returning null lets the listed HTTPS hosts load over the network; every other
                // request gets an empty text/plain response with no body.
                return if (endpointAllowed) null else WebResourceResponse("text/plain", "UTF-8", null)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Only the hub's index page sets ready here, and send then flushes any render or
                // error stored before the load.
                if (url == "https://appassets.androidplatform.net/sports-hub/index.html") {
                    ready = true
                    send()
                }
            }
        }
        web.loadUrl("https://appassets.androidplatform.net/sports-hub/index.html")
    }

    fun loading(value: Boolean) {
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the arrows, centre and Enter are claimed; other keys such as back take normal
        // dispatch.
        val key = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> "ArrowUp"
            KeyEvent.KEYCODE_DPAD_DOWN -> "ArrowDown"
            KeyEvent.KEYCODE_DPAD_LEFT -> "ArrowLeft"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "ArrowRight"
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> "Enter"
            else -> return super.dispatchKeyEvent(event)
        }
        // Keys are forwarded on ACTION_DOWN only. Held arrows repeat, but Enter fires once per
        // press because its repeats are dropped. Gson turns the key name into a quoted JS string.
        if (event.action == KeyEvent.ACTION_DOWN && ready && !disposed && (key != "Enter" || event.repeatCount == 0)) {
            web.evaluateJavascript("window.tvSportsKey && window.tvSportsKey(${com.google.gson.Gson().toJson(key)})", null)
        }
        // Mapped keys are consumed even when nothing was forwarded, including their ACTION_UP, so
        // native focus never moves on them.
        return true
    }

    private fun send() {
        // Before ready this returns at once and the stored state goes out later. The data goes
        // first and the error call second, so an error raised after a render is shown over it.
        if (!ready || disposed) return
        data?.let { web.evaluateJavascript("window.renderSports($it)", null) }
        if (pendingError) web.evaluateJavascript("window.sportsError()", null)
    }

    fun render(items: List<FootballGame>, stale: Boolean = false) {
        pendingError = false
        games = items
        // The page gets an object such as {"items":[...],"stale":false}, placed straight into the
        // renderSports call as a JS literal.
        data = com.google.gson.Gson().toJson(mapOf("items" to items, "stale" to stale))
        send()
    }

    /**
     * Works the same as unavailable: it raises the error flag and keeps the last data.
     */
    fun stale() = unavailable()

    fun unavailable() {
        pendingError = true
        send()
    }

    fun dispose() {
        // Both flags are cleared before destroy, so later key events and queued sends do nothing.
        disposed = true
        ready = false
        web.stopLoading()
        web.destroy()
    }

    private fun command(action: String, id: String) {
        when (action) {
            "search" -> context.startActivity(Intent(context, SearchActivity::class.java))
            "myList" -> context.startActivity(Intent(context, FavoritesActivity::class.java))
            "profile" -> context.startActivity(Intent(context, ProfileActivity::class.java))
            "home" -> context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            "menu" -> context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("open_navigation_menu", true))
            "ready" -> {
                // The page's own ready action also marks it ready and flushes stored state.
                ready = true
                send()
            }
            "refresh" -> onRefresh()
            "play" -> games.find { it.id == id }?.let(onChooseGame)
            "reminder" -> games.find { it.id == id }?.let { game ->
                try {
                    // The fields are joined with seconds and a fixed -03:00 offset, so time 20:30
                    // becomes 20:30:00-03:00, which is 23:30 UTC; a value that cannot be parsed
                    // throws into the catch below.
                    val begin = java.time.OffsetDateTime.parse("${game.date}T${game.time}:00-03:00").toInstant().toEpochMilli()
                    // The event ends three hours after begin (3 × 60 × 60,000 = 10,800,000 ms).
                    // The title falls back to home × away when event_title is null or blank.
                    context.startActivity(
                        Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE, game.event_title?.takeIf { it.isNotBlank() } ?: "${game.home} × ${game.away}")
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, begin + 3 * 60 * 60_000)
                            .putExtra(CalendarContract.Events.DESCRIPTION, "TV DARK · ${game.league}")
                    )
                } catch (e: Exception) {
                    // A parse failure and a missing calendar app both end here and show the same
                    // message.
                    Toast.makeText(context, "Nenhum aplicativo de calendário disponível neste aparelho.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
