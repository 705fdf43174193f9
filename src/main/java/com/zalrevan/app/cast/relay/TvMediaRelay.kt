/*
 * Serves registered upstream media URLs over plain HTTP to a single permitted peer address, using
 * short random paths on one bound socket. register turns a URL and MIME type into a route held in
 * an access-ordered map, and the accept loop hands each admitted socket to a small fixed pool.
 * serve then parses exactly one GET or HEAD request, looks up its route and forwards it upstream
 * through OkHttp. Progressive media is streamed with an optional validated range resume, while HLS
 * playlists are fetched whole and rewritten so that each URI becomes another route. A watchdog
 * closes connections that stall before their headers, and close tears everything down, after which
 * registration fails.
 */
package com.zalrevan.app.cast.relay

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.io.use
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * port 0 lets the OS pick a free port, which is read back into localPort. requestIdleTimeoutMs
 * drives the watchdog, and headProbeTimeoutMs caps only the upstream HEAD probe made for
 * progressive HEAD requests.
 */
class TvMediaRelay(
    bindAddress: InetAddress,
    private val allowedPeer: InetAddress,
    mediaClient: OkHttpClient,
    port: Int = 0,
    private val requestIdleTimeoutMs: Long = 35_000,
    private val headProbeTimeoutMs: Long = 2_000,
) : Closeable {
  init {
    // A concrete address is needed because the listener binds to it and accepted peers are matched
    // byte for byte against allowedPeer.
    require(!bindAddress.isAnyLocalAddress && !bindAddress.isMulticastAddress) { "A specific local address is required" }
    require(!allowedPeer.isAnyLocalAddress && !allowedPeer.isMulticastAddress) { "A specific TV address is required" }
    require(requestIdleTimeoutMs > 0) { "Request timeout must be positive" }
    require(headProbeTimeoutMs > 0) { "HEAD probe timeout must be positive" }
  }

  /**
   * Set once by close. The accept loop, registerRoute, execute and copyBody all check it so that
   * no new work starts after shutdown.
   */
  private val closed = AtomicBoolean(false)
  private val random = SecureRandom()
  private val routeLock = Any()
  // Access-ordered so the least recently used route is evicted first.
  private val routes = LinkedHashMap<String, Route>(64, 0.75f, true)
  /**
   * Maps a routeKey to its path so that registering the same URL, MIME type and recovery flag
   * again returns the same relay URL. routeLock guards this map and routes together.
   */
  private val routeByUrl = HashMap<String, String>()
  /**
   * Both sets are tracked so that close can reach every live socket and in-flight upstream call,
   * and the watchdog iterates connections.
   */
  private val connections = ConcurrentHashMap<Socket, Connection>()
  private val calls = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())
  /**
   * These counters feed stats(). requestCount counts only requests that matched a route.
   * rejectedCount counts refused peers, pool overflow and HttpFailure. errorCount counts other
   * exceptions, and sentCount counts body bytes written to the peer.
   */
  private val requestCount = AtomicLong()
  private val rejectedCount = AtomicLong()
  private val sentCount = AtomicLong()
  private val errorCount = AtomicLong()
  /**
   * callTimeout 0 removes the whole-call limit so that long streams are not cut off, while the 20
   * s read timeout still bounds stalls between reads. Redirects are followed, so
   * upstream.request.url can differ from the route URL, and later code uses it as the playlist
   * base and for refetches.
   */
  private val client = mediaClient.newBuilder()
      .callTimeout(0L, TimeUnit.MILLISECONDS)
      .connectTimeout(10L, TimeUnit.SECONDS)
      .readTimeout(20L, TimeUnit.SECONDS)
      .followRedirects(true)
      .followSslRedirects(true)
      .retryOnConnectionFailure(false)
      .build()
  /**
   * Four threads and a queue of eight mean a thirteenth concurrent connection makes execute throw
   * RejectedExecutionException, which acceptLoop handles by closing that socket.
   */
  private val workers = ThreadPoolExecutor(
      4, 4, 30L, TimeUnit.SECONDS,
      ArrayBlockingQueue(8),
      ThreadFactory { Thread(it, "zalrevan-relay-stream").apply { isDaemon = true } },
      ThreadPoolExecutor.AbortPolicy(),
  )
  private val watchdog = ScheduledThreadPoolExecutor(1, ThreadFactory {
    Thread(it, "zalrevan-relay-timeout").apply { isDaemon = true }
  })
  private val server = ServerSocket()
  val localPort: Int
  private val authority: String
  private val acceptThread: Thread

  init {
    try {
      server.reuseAddress = true
      // The backlog is 12 pending connections. reuseAddress is set before bind because it has no
      // effect afterwards.
      server.bind(InetSocketAddress(bindAddress, port), 12)
      localPort = server.localPort
      // The zone suffix after '%' is stripped and IPv6 hosts are bracketed, so fe80::1%wlan0
      // becomes [fe80::1]:port. authority is embedded in every route URL and must match the peer's
      // Host header.
      val host = bindAddress.hostAddress.orEmpty().substringBefore('%')
      val rendered = if (host.contains(':')) "[$host]" else host
      authority = "$rendered:$localPort"
      // Drops connections that made no progress before their response headers went out.
      watchdog.scheduleAtFixedRate({
        val now = System.nanoTime()
        for ((socket, connection) in connections) {
          // The task runs every min(1000, timeout) ms, which is each second with the default of
          // 35000. Once headers are sent, it never closes a connection. Closing the socket makes
          // the blocked read or write in serve fail, and serve's finally then cleans up.
          if (!connection.headersSent &&
              TimeUnit.NANOSECONDS.toMillis(now - connection.lastProgress.get()) > requestIdleTimeoutMs) {
            runCatching { socket.close() }
          }
        }
      }, minOf(1_000, requestIdleTimeoutMs), minOf(1_000, requestIdleTimeoutMs), TimeUnit.MILLISECONDS)
      acceptThread = thread(name = "zalrevan-relay-listener", isDaemon = true) { acceptLoop() }
    } catch (error: Exception) {
      runCatching { server.close() }
      workers.shutdownNow()
      watchdog.shutdownNow()
      throw error
    }
  }

  /**
   * Returns an absolute relay URL for the upstream. An unparsable URL or a DASH manifest,
   * identified by MIME type or by a .mpd path when the type is unknown, throws
   * IllegalArgumentException.
   */
  fun register(
      url: String,
      mimeType: String,
      allowProgressiveRecovery: Boolean = false,
  ): String {
    val upstream = url.toHttpUrlOrNull() ?: throw IllegalArgumentException("Invalid media address")
    // Parameters are dropped and the type lowercased, so "Video/MP4; codecs=x" becomes
    // "video/mp4". Anything not matching MIME becomes null and is treated like
    // application/octet-stream.
    val normalized = mimeType.substringBefore(';').trim()
        .takeIf { it.matches(MIME) }?.lowercase(Locale.US)
    val wildcard = normalized == null || normalized == "application/octet-stream"
    require(normalized != "application/dash+xml" &&
        !(wildcard && upstream.encodedPath.endsWith(".mpd", true))) {
      "DASH requires direct playback"
    }
    return registerRoute(upstream, normalized, allowProgressiveRecovery)
  }

  /**
   * Each counter is read separately, so the snapshot is not atomic across fields.
   */
  fun stats() = TvRelayStats(
      requestCount.get(),
      rejectedCount.get(),
      connections.size,
      calls.size,
      sentCount.get(),
      errorCount.get(),
  )

  private fun registerRoute(
      upstream: HttpUrl,
      mime: String?,
      allowRecovery: Boolean,
  ): String = synchronized(routeLock) {
    check(!closed.get()) { "Media relay is closed" }
    val key = routeKey(upstream, mime, allowRecovery)
    val existing = routeByUrl[key]
    // Reading routes also moves the entry to most recently used in the access-ordered map, so
    // repeated registration keeps a route from eviction.
    if (existing != null && routes[existing] != null) return "http://$authority$existing"

    // 24 random bytes render as 48 lowercase hex characters, exactly what PATH accepts.
    // extension() always yields an entry that fits PATH's suffix rule.
    val token = ByteArray(24).also(random::nextBytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    val path = "/r/$token.${extension(upstream, mime)}"
    routes[path] = Route(upstream, mime, path, allowRecovery)
    routeByUrl[key] = path
    // The first entry in access order is the least recently used one. Its routeByUrl key is
    // rebuilt from the route's own fields so that both maps drop it together, keeping at most
    // MAX_ROUTES routes.
    if (routes.size > MAX_ROUTES) {
      val oldest = routes.entries.first()
      routeByUrl.remove(routeKey(oldest.value.upstream, oldest.value.mime, oldest.value.allowRecovery))
      routes.remove(oldest.key)
    }
    "http://$authority$path"
  }

  /**
   * Newlines separate the fields so that URL, MIME type and flag cannot run into each other.
   */
  private fun routeKey(upstream: HttpUrl, mime: String?, allowRecovery: Boolean) =
      "$upstream\n${mime.orEmpty()}\n$allowRecovery"

  private fun acceptLoop() {
    while (!closed.get()) {
      val socket = try {
        // close() closes the server socket, which makes accept throw and ends this loop.
        server.accept()
      } catch (_: IOException) {
        return
      }
      // Only the exact raw address bytes of allowedPeer are admitted. Everything else, and
      // anything accepted after close, is closed unserved.
      if (closed.get() || !socket.inetAddress.address.contentEquals(allowedPeer.address)) {
        rejectedCount.incrementAndGet()
        runCatching { socket.close() }
        continue
      }
      // The 10 s timeout bounds each blocking read of the peer's request.
      socket.soTimeout = 10_000
      socket.tcpNoDelay = true
      socket.sendBufferSize = 64 * 1024
      val connection = Connection(socket)
      // The connection is registered before submission so that the watchdog and close can reach it
      // while queued. On rejection it is removed again so that no stale entry remains.
      connections[socket] = connection
      try {
        workers.execute { serve(connection) }
      } catch (_: RejectedExecutionException) {
        connections.remove(socket)
        rejectedCount.incrementAndGet()
        runCatching { socket.close() }
      }
    }
  }

  /**
   * Handles exactly one request per socket. method starts as GET so that a failure before the
   * method is read still gets an error body. Any exception before headers go out is answered with the HttpFailure code
   * or 502, and finally always removes and closes the socket.
   */
  private fun serve(connection: Connection) {
    var method = "GET"
    try {
      // The method is handed over as soon as it is read, so a later parse failure still knows it.
      val request = readRequest(BufferedInputStream(connection.socket.getInputStream(), 8 * 1024)) { method = it }
      method = request.method
      // An unknown path yields 404 and counts as rejected, not as a request.
      val route = synchronized(routeLock) { routes[request.path] } ?: throw HttpFailure(404)
      requestCount.incrementAndGet()
      // Resets the idle clock after parsing, so the watchdog measures the upstream wait from this
      // point.
      connection.lastProgress.set(System.nanoTime())
      forward(connection, request, route)
    } catch (error: Exception) {
      if (error is HttpFailure) rejectedCount.incrementAndGet() else errorCount.incrementAndGet()
      if (!closed.get() && !connection.headersSent) {
        runCatching { failure(connection, (error as? HttpFailure)?.code ?: 502, method == "HEAD") }
      }
    } finally {
      connections.remove(connection.socket)
      runCatching { connection.socket.close() }
    }
  }

  /**
   * Reads the request byte by byte. LF ends a line and CR is dropped wherever it appears. End of
   * stream gives 400, and more than 16 KiB in total or an over-long line gives 431.
   */
  private fun readRequest(input: BufferedInputStream, onMethod: (String) -> Unit): PeerRequest {
    var bytes = 0
    fun read(): String {
      val line = ByteArrayOutputStream()
      while (true) {
        val value = input.read()
        if (value < 0) throw HttpFailure(400)
        bytes++
        if (bytes > 16 * 1024 || line.size() >= 8 * 1024) throw HttpFailure(431)
        if (value == '\n'.code) break
        if (value != '\r'.code) line.write(value)
      }
      return line.toString("US-ASCII")
    }

    // Exactly three space-separated parts are required, so a double space or a missing version
    // produces 400.
    val parts = read().split(' ')
    if (parts.size != 3 || parts[2] !in setOf("HTTP/1.1", "HTTP/1.0")) throw HttpFailure(400)
    if (parts[0] != "GET" && parts[0] != "HEAD") throw HttpFailure(405)
    onMethod(parts[0])
    // The target must be a bare route path. A query string or any other form gives 404.
    if (!PATH.matches(parts[1])) throw HttpFailure(404)
    val headers = linkedMapOf<String, String>()
    while (true) {
      val line = read()
      if (line.isEmpty()) break
      // At most 40 headers are accepted. A line starting with whitespace, as in obsolete folding,
      // is refused.
      if (headers.size >= 40 || line.first().isWhitespace()) throw HttpFailure(400)
      val separator = line.indexOf(':')
      if (separator <= 0) throw HttpFailure(400)
      val name = line.substring(0, separator).lowercase(Locale.US)
      val value = line.substring(separator + 1).trim()
      // Names must be token characters, values may contain no control characters except tab, and a
      // repeated name is refused.
      if (!name.matches(Regex("[a-z0-9!#$%&'*+.^_`|~-]+")) || value.any { it < ' ' && it != '\t' } ||
          headers.containsKey(name)) throw HttpFailure(400)
      headers[name] = value
    }
    // A request body is not accepted: any Transfer-Encoding, or a Content-Length other than "0",
    // fails.
    if (headers["transfer-encoding"] != null || headers["content-length"]?.let { it != "0" } == true) {
      throw HttpFailure(400)
    }
    val host = headers["host"]
    // HTTP/1.1 must send Host. When Host is present in either version, it must equal authority,
    // ignoring case.
    if ((parts[2] == "HTTP/1.1" && host == null) || (host != null && !host.equals(authority, true))) {
      throw HttpFailure(400)
    }
    return PeerRequest(parts[0], parts[1], headers)
  }

  private fun forward(connection: Connection, peer: PeerRequest, route: Route) {
    val hlsRequest = isHls(route.mime, route.upstream)
    // For non-HLS HEAD requests, a separate path probes the origin.
    if (peer.method == "HEAD" && !hlsRequest) return forwardProgressiveHead(connection, peer, route)

    // HLS routes always fetch with GET because the playlist must be read and rewritten. Range
    // headers are forwarded only for non-HLS routes.
    val upstreamRequest = Request.Builder()
        .url(route.upstream)
        .header("Accept-Encoding", "identity")
        .method(if (hlsRequest) "GET" else peer.method, null)
    if (!hlsRequest) {
      peer.headers["range"]?.let { upstreamRequest.header("Range", it) }
      peer.headers["if-range"]?.let { upstreamRequest.header("If-Range", it) }
    }
    execute(upstreamRequest.build()) { upstream ->
      if (upstream.code == 416) {
        val headers = linkedMapOf("Content-Length" to "0")
        upstream.header("Content-Range")?.takeIf(CONTENT_RANGE::matches)?.let { headers["Content-Range"] = it }
        writeHeaders(connection, 416, headers)
        return@execute
      }
      if (upstream.code != 200 && upstream.code != 206) {
        // Upstream 4xx and 5xx codes are mirrored to the peer. Other codes, such as 204 or an
        // unfollowed 3xx, become 502.
        throw HttpFailure(if (upstream.code in 400..599) upstream.code else 502)
      }
      if (upstream.body == null) throw IOException("Missing media body")
      val wildcard = route.mime == null || route.mime == "application/octet-stream"
      // A response is handled as a playlist when the route is HLS, when an untyped route gets an
      // HLS Content-Type or final URL, or when a GET body starts with #EXTM3U.
      if (hlsRequest || (wildcard && isHls(upstream.header("Content-Type"), upstream.request.url)) ||
          (peer.method != "HEAD" && looksLikeHls(upstream))) {
        // Partial or header-only upstream responses are refetched whole before the playlist is rewritten.
        if ((peer.method == "HEAD" && !hlsRequest) || upstream.code == 206) {
          // The refetch uses the final URL after redirects and requires a full 200 response.
          val full = Request.Builder().url(upstream.request.url)
              .header("Accept-Encoding", "identity").get().build()
          execute(full) { manifest ->
            if (manifest.code != 200) throw HttpFailure(502)
            sendManifest(connection, peer, manifest, route.mime)
          }
        }
        else sendManifest(connection, peer, upstream, route.mime)
        return@execute
      }

      val contentType = upstream.header("Content-Type")?.substringBefore(';')
          ?.trim()?.lowercase(Locale.US)
      // HTML or JSON bodies are treated as origin error pages rather than media.
      if (contentType == "text/html" || contentType == "application/json") throw HttpFailure(502)
      val headers = linkedMapOf<String, String>().also {
        // The route's declared type wins unless it is a wildcard. Otherwise the upstream type is
        // used, falling back to application/octet-stream.
        it["Content-Type"] = route.mime?.takeIf { mime -> mime != "application/octet-stream" }
            ?: upstream.header("Content-Type") ?: "application/octet-stream"
      }
      // Only a non-negative numeric Content-Length is copied, and Accept-Ranges only when it is
      // "bytes" or "none".
      upstream.header("Content-Length")?.toLongOrNull()?.takeIf { it >= 0 }?.let { headers["Content-Length"] = it.toString() }
      upstream.header("Content-Range")?.takeIf(CONTENT_RANGE::matches)?.let { headers["Content-Range"] = it }
      upstream.header("Accept-Ranges")?.takeIf {
        it.equals("bytes", true) || it.equals("none", true)
      }?.let { headers["Accept-Ranges"] = it }
      upstream.header("Content-Encoding")?.let { headers["Content-Encoding"] = it }
      upstream.header("ETag")?.let { headers["ETag"] = it }
      upstream.header("Last-Modified")?.let { headers["Last-Modified"] = it }
      // Seeking is advertised when the origin returned 206 or declared byte ranges.
      addDlnaHeaders(headers, peer, upstream.code == 206 ||
          headers["Accept-Ranges"].equals("bytes", true))
      val output = writeHeaders(connection, upstream.code, headers)
      if (peer.method == "GET") sendProgressive(connection, route, upstream, output)
    }
  }

  // Streams the body and, when the origin allows it, resumes an interrupted transfer with a validated range request.
  private fun sendProgressive(
      connection: Connection,
      route: Route,
      firstUpstream: Response,
      output: BufferedOutputStream,
  ) {
    // pending is the exact byte count of the declared range, so Content-Range bytes 100-199/1000
    // gives 100. Without a recovery plan, pending is null and the body is read to EOF.
    val recovery = recoveryFor(route, firstUpstream)
    val sent = LongRef()
    val pending = recovery?.let { it.end - it.start + 1L }
    // copyBody returns read failures instead of throwing so that they can be retried. Write
    // failures toward the peer are not caught there and end the stream.
    var failure = copyBody(pending, sent, output, connection, firstUpstream)
    if (failure == null) return
    runCatching { firstUpstream.close() }
    // A resume is attempted only when recovery applies and some bytes already reached the peer.
    if (recovery == null || sent.value <= 0L) throw failure

    // Up to two resume attempts are made. The peer already has headers with the original length,
    // so the resumed bytes must continue the same stream. Example: a range of 0-999 with 400 sent
    // requests bytes=400-999 and needs Content-Range bytes 400-999/total and Content-Length 600.
    repeat(2) {
      if (failure != null && !closed.get()) {
        val resumedStart = recovery.start + sent.value
        val resumedRequest = Request.Builder().url(route.upstream)
            .header("Accept-Encoding", "identity")
            .header("Range", "bytes=$resumedStart-${recovery.end}")
            .header("If-Range", recovery.validator)
            .get()
            .build()
        execute(resumedRequest) { upstream ->
          val range = numericRange(upstream.header("Content-Range"))
          // Any mismatch in range, validator, length, encoding or type throws rather than splicing
          // different content onto what was sent.
          if (upstream.code == 206 && range == Triple(resumedStart, recovery.end, recovery.total) &&
              upstream.header(recovery.validatorName) == recovery.validator &&
              upstream.header("Content-Length")?.toLongOrNull() == recovery.end - resumedStart + 1L &&
              identityEncoding(upstream) && !isErrorPage(upstream.header("Content-Type"))) {
            failure = copyBody(pending, sent, output, connection, upstream)
          } else {
            throw IOException("The media origin changed or rejected the resume range")
          }
        }
      }
    }
    failure?.let { throw it }
  }

  /**
   * Copies at most the bytes still pending, flushing each chunk and refreshing lastProgress. It
   * returns null on completion, EOFException on early EOF with a known length, and a read
   * IOException as a value. It throws if the relay closes mid-copy.
   */
  private fun copyBody(
      pending: Long?,
      sent: LongRef,
      output: BufferedOutputStream,
      connection: Connection,
      upstream: Response,
  ): IOException? {
    val body = upstream.body ?: return IOException("Missing media body")
    val input = body.byteStream()
    val buffer = ByteArray(32 * 1024)
    while (!closed.get()) {
      // sent accumulates across attempts, so this compares the total for the whole range, not for
      // this response.
      if (pending == sent.value) return null
      val want = pending?.let { minOf(buffer.size.toLong(), it - sent.value).toInt() } ?: buffer.size
      val read = try {
        input.read(buffer, 0, want)
      } catch (error: IOException) {
        return error
      }
      if (read < 0) {
        return if (pending != null && sent.value < pending) EOFException("Incomplete media response") else null
      }
      output.write(buffer, 0, read)
      output.flush()
      sent.value += read
      sentCount.addAndGet(read.toLong())
      connection.lastProgress.set(System.nanoTime())
    }
    throw IOException("Relay closed")
  }

  /**
   * Builds a resume plan only for identity-encoded responses with a positive length. A 206 needs a
   * Content-Range whose span equals Content-Length. A 200 needs Accept-Ranges bytes and no
   * Content-Range, so a 200 of 5000 bytes gives the range 0-4999 of 5000.
   */
  private fun recoveryFor(route: Route, upstream: Response): Recovery? {
    if (!route.allowRecovery || !identityEncoding(upstream)) return null
    val resolvedLength = upstream.header("Content-Length")?.toLongOrNull()?.takeIf { it > 0 } ?: return null
    val contentRange = when {
      upstream.code == 206 -> numericRange(upstream.header("Content-Range"))
          ?.takeIf { it.second - it.first + 1L == resolvedLength }
      upstream.code == 200 && upstream.header("Accept-Ranges").equals("bytes", true) &&
          upstream.header("Content-Range") == null -> Triple(0L, resolvedLength - 1L, resolvedLength)
      else -> null
    } ?: return null
    val etag = upstream.header("ETag")
    // A strong ETag is preferred; otherwise Last-Modified must be at least a minute older than Date.
    val validator = etag
        ?.takeIf { it.length >= 2 && it.startsWith('"') && it.endsWith('"') &&
            it.substring(1, it.length - 1).none { c -> c == '"' || c < '\u0021' || c == '\u007f' } }
        ?.let { "ETag" to it }
        ?: if (etag != null) return null else {
          val lastModified = upstream.header("Last-Modified") ?: return null
          // The fixed-date pattern is parsed strictly, and ParsePosition must consume the whole
          // string. Both dates go through the same formatter before subtraction, so a
          // Last-Modified only 30 s before Date returns null.
          val httpDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
              .apply { isLenient = false }
          fun parseHttpDate(raw: String): Long? {
            val position = ParsePosition(0)
            return httpDate.parse(raw, position)?.time?.takeIf { position.index == raw.length }
          }
          val modified = parseHttpDate(lastModified) ?: return null
          val served = parseHttpDate(upstream.header("Date") ?: return null) ?: return null
          if (served - modified < 60_000L) return null
          "Last-Modified" to lastModified
        }
    return Recovery(contentRange.first, contentRange.second, contentRange.third, validator.first, validator.second)
  }

  /**
   * "bytes 0-499/1000" gives (0, 499, 1000). An unknown "*" total, a start after the end, an end
   * at or past the total, or an overflowing number returns null.
   */
  private fun numericRange(value: String?): Triple<Long, Long, Long>? {
    val match = Regex("""bytes (\d+)-(\d+)/(\d+)""", RegexOption.IGNORE_CASE).matchEntire(value.orEmpty()) ?: return null
    val values = match.groupValues.drop(1).mapNotNull(String::toLongOrNull)
    return if (values.size != 3 || values[0] > values[1] || values[1] >= values[2]) null
    else Triple(values[0], values[1], values[2])
  }

  /**
   * Only an absent header or "identity" counts, since the resume checks compare raw byte offsets.
   */
  private fun identityEncoding(upstream: Response): Boolean {
    val value = upstream.header("Content-Encoding")
    return value == null || value.equals("identity", true)
  }

  /**
   * Answers a HEAD request without downloading media. The HEAD probe has its own short timeout and
   * is cancelled after headers. If that probe fails before headers go out, including with an
   * HttpFailure, which is an IOException, a one-byte GET probe is tried instead.
   */
  private fun forwardProgressiveHead(
      connection: Connection,
      peer: PeerRequest,
      route: Route,
  ) {
    var probePrefix = false
    var manifestUrl: HttpUrl? = null
    val headRequest = Request.Builder().url(route.upstream)
        .header("Accept-Encoding", "identity").head().build()
    try {
      execute(headRequest, headersOnly = true, timeoutMs = headProbeTimeoutMs) { upstream ->
        if (upstream.code !in 200..299) throw HttpFailure(if (upstream.code in 400..599) upstream.code else 502)
        val wildcard = route.mime == null || route.mime == "application/octet-stream"
        if (wildcard && isHls(upstream.header("Content-Type"), upstream.request.url)) {
          manifestUrl = upstream.request.url
          return@execute
        }
        // A 206 to HEAD is read like a prefix probe. Otherwise the full size comes from
        // Content-Length, if it is numeric and non-negative.
        val length = if (upstream.code == 206) prefixProbeTotal(upstream)
        else upstream.header("Content-Length")?.toLongOrNull()?.takeIf { it >= 0 }
        writeProgressiveHead(connection, peer, route, upstream, length,
            upstream.code == 206 || upstream.header("Accept-Ranges").equals("bytes", true))
      }
    } catch (first: IOException) {
      // Once headers have gone to the peer, a second response cannot be written, so the error
      // propagates.
      if (connection.headersSent || closed.get()) throw first
      probePrefix = true
    }

    // Origins that reject HEAD are probed with a one-byte range request instead.
    if (probePrefix) {
      val probe = Request.Builder().url(route.upstream)
          .header("Accept-Encoding", "identity")
          .header("Range", "bytes=0-0")
          .get()
          .build()
      // This probe uses the client's default timeouts. headersOnly cancels the call after the
      // headers, so the body is not drained.
      execute(probe, headersOnly = true) { upstream ->
        if (upstream.code != 200 && upstream.code != 206) {
          throw HttpFailure(if (upstream.code in 400..599) upstream.code else 502)
        }
        if (isErrorPage(upstream.header("Content-Type"))) throw HttpFailure(502)
        val wildcard = route.mime == null || route.mime == "application/octet-stream"
        if (wildcard && isHls(upstream.header("Content-Type"), upstream.request.url)) {
          manifestUrl = upstream.request.url
        } else {
          val length = if (upstream.code == 206) prefixProbeTotal(upstream)
          else upstream.header("Content-Length")?.toLongOrNull()?.takeIf { it >= 0 }
          writeProgressiveHead(connection, peer, route, upstream, length,
              upstream.code == 206 || upstream.header("Accept-Ranges").equals("bytes", true))
        }
      }
    }

    // Untyped routes that turn out to be HLS are fetched in full. sendManifest then sends headers
    // with the rewritten length but no body for HEAD.
    manifestUrl?.let { target ->
      val full = Request.Builder().url(target)
          .header("Accept-Encoding", "identity").get().build()
      execute(full) { upstream ->
        if (upstream.code != 200) throw HttpFailure(502)
        sendManifest(connection, peer, upstream, route.mime)
      }
    }
  }

  /**
   * The range must start at 0, end at or after its start, and, if known, have a total larger than
   * its end. Otherwise it throws 502.
   */
  private fun prefixProbeTotal(upstream: Response): Long? {
    val match = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""", RegexOption.IGNORE_CASE)
        .matchEntire(upstream.header("Content-Range")?.trim().orEmpty()) ?: throw HttpFailure(502)
    val start = match.groupValues[1].toLongOrNull() ?: throw HttpFailure(502)
    val end = match.groupValues[2].toLongOrNull() ?: throw HttpFailure(502)
    val total = match.groupValues[3]
    val length = if (total == "*") null else total.toLongOrNull() ?: throw HttpFailure(502)
    if (start != 0L || end < start || (length != null && length <= end)) throw HttpFailure(502)
    return length
  }

  /**
   * Always reports 200 with the full length, even when the probe saw 206, because the peer asked
   * about the whole resource. Without byte seeking, only an upstream "none" is passed through.
   */
  internal fun writeProgressiveHead(
      connection: Connection,
      peer: PeerRequest,
      route: Route,
      upstream: Response,
      totalLength: Long?,
      byteSeek: Boolean,
  ) {
    val wildcard = route.mime == null || route.mime == "application/octet-stream"
    val headers = linkedMapOf(
        "Content-Type" to (route.mime?.takeIf { !wildcard }
            ?: upstream.header("Content-Type") ?: "application/octet-stream"),
    )
    totalLength?.let { headers["Content-Length"] = it.toString() }
    if (byteSeek) {
      headers["Accept-Ranges"] = "bytes"
    } else {
      upstream.header("Accept-Ranges")?.takeIf { it.equals("none", true) }
          ?.let { headers["Accept-Ranges"] = it }
    }
    for (name in listOf("Content-Encoding", "ETag", "Last-Modified")) {
      upstream.header(name)?.let { headers[name] = it }
    }
    addDlnaHeaders(headers, peer, byteSeek)
    writeHeaders(connection, 200, headers)
  }

  /**
   * Matches HTML, XHTML and JSON types, including any +json suffix, ignoring parameters and case.
   */
  internal fun isErrorPage(contentType: String?): Boolean {
    val base = contentType?.substringBefore(';')?.trim()?.lowercase(Locale.US)
    return base in setOf("text/html", "application/xhtml+xml", "application/json", "text/json") ||
        base?.endsWith("+json") == true
  }

  /**
   * Buffers at most 1 MiB, refusing early when the declared length exceeds it (an unknown length
   * of -1 passes), and decodes strictly as UTF-8, so malformed bytes throw. URIs resolve against
   * the final URL, and each one is registered untyped without recovery.
   */
  internal fun sendManifest(
      connection: Connection,
      peer: PeerRequest,
      upstream: Response,
      preferredMime: String?,
  ) {
    val body = upstream.body ?: throw IOException("Missing playlist body")
    if (body.contentLength() > MAX_MANIFEST) throw IOException("Playlist too large")
    val bytes = ByteArrayOutputStream()
    body.byteStream().use { input ->
      val buffer = ByteArray(8 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        if (bytes.size() + read > MAX_MANIFEST) throw IOException("Playlist too large")
        bytes.write(buffer, 0, read)
        connection.lastProgress.set(System.nanoTime())
      }
    }
    val text = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes.toByteArray()))
        .toString()
    // Every URI in the playlist is replaced by a relay route.
    val rewritten = HlsManifest.rewrite(text, upstream.request.url) {
      registerRoute(it, null, allowRecovery = false)
    }.toByteArray(Charsets.UTF_8)
    if (rewritten.size > 4 * 1024 * 1024) throw IOException("Rewritten playlist too large")

    // The route's HLS type is preferred, then the upstream's, then the standard Apple type, always
    // labelled utf-8 because the text was re-encoded.
    val mime = preferredMime?.takeIf(::isHlsMime)
        ?: upstream.header("Content-Type")?.substringBefore(';')?.takeIf(::isHlsMime)
        ?: "application/vnd.apple.mpegurl"
    val headers = linkedMapOf(
        "Content-Type" to "$mime; charset=utf-8",
        "Content-Length" to rewritten.size.toString(),
    )
    // transformed suppresses contentFeatures, since the rewritten playlist is not byte-seekable.
    addDlnaHeaders(headers, peer, byteSeek = false, transformed = true)
    val output = writeHeaders(connection, 200, headers)
    if (peer.method == "GET") {
      output.write(rewritten)
      output.flush()
      sentCount.addAndGet(rewritten.size.toLong())
    }
  }

  // Peeks at the first bytes without consuming them from the body.
  private fun looksLikeHls(upstream: Response): Boolean {
    val source = upstream.body?.source() ?: return false
    // request(10) waits for up to ten bytes. Reading from a clone leaves them in the source's
    // buffer for later copying, and the check accepts a leading UTF-8 BOM.
    source.request(10)
    val text = source.buffer.clone().readUtf8(minOf(source.buffer.size, 10L))
    return text.startsWith("#EXTM3U") || text.startsWith("\uFEFF#EXTM3U")
  }

  /**
   * Echoes a transfer mode only if it is one of the three known values, in canonical case.
   * contentFeatures is added only when the peer sent "1", with OP=01 only when byte seeking is
   * possible.
   */
  private fun addDlnaHeaders(
      headers: MutableMap<String, String>,
      peer: PeerRequest,
      byteSeek: Boolean,
      transformed: Boolean = false,
  ) {
    peer.headers["transfermode.dlna.org"]?.let { requested ->
      listOf("Streaming", "Interactive", "Background")
          .firstOrNull { it.equals(requested, true) }
          ?.let { headers["transferMode.dlna.org"] = it }
    }
    if (!transformed && peer.headers["getcontentfeatures.dlna.org"] == "1") {
      headers["contentFeatures.dlna.org"] =
          (if (byteSeek) "DLNA.ORG_OP=01;" else "") + "DLNA.ORG_CI=0"
    }
  }

  /**
   * Registers the call so that close can cancel it. The second closed check catches a close that
   * ran after the first check but before the add, when its cancel loop could have missed this
   * call. headersOnly cancels after consume so that the body is not read, and being inline lets
   * consume use return@execute.
   */
  private inline fun <T> execute(
      request: Request,
      headersOnly: Boolean = false,
      timeoutMs: Long = 0L,
      consume: (Response) -> T,
  ): T {
    if (closed.get()) throw IOException("Relay closed")
    val call = client.newCall(request)
    if (timeoutMs > 0L) call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
    calls.add(call)
    return try {
      if (closed.get()) {
        call.cancel()
        throw IOException("Relay closed")
      }
      call.execute().use { response ->
        try {
          consume(response)
        } finally {
          if (headersOnly) call.cancel()
        }
      }
    } finally {
      calls.remove(call)
    }
  }

  private fun writeHeaders(
      connection: Connection,
      code: Int,
      headers: Map<String, String>,
  ): BufferedOutputStream {
    // A fresh buffered stream wraps the socket on each call. headersSent is set before writing, so
    // even a failed write stops serve from attempting a second response.
    val output = BufferedOutputStream(connection.socket.getOutputStream(), 32 * 1024)
    // Codes without a listed phrase, such as 403 or 502, get a generic reason.
    val reason = when (code) {
      200 -> "OK"
      206 -> "Partial Content"
      400 -> "Bad Request"
      404 -> "Not Found"
      405 -> "Method Not Allowed"
      416 -> "Range Not Satisfiable"
      431 -> "Request Header Fields Too Large"
      else -> "Media Unavailable"
    }
    val text = buildString {
      append("HTTP/1.1 $code $reason\r\n")
      // Every response closes the connection, matching serve's one request per socket.
      append("Connection: close\r\n")
      append("Cache-Control: no-store\r\n")
      headers.forEach { (name, value) ->
        // Values with control characters are dropped to prevent header injection.
        if (value.any { it == '\r' || it == '\n' || it < ' ' }) return@forEach
        append("$name: $value\r\n")
      }
      append("\r\n")
    }
    connection.headersSent = true
    // ISO-8859-1 maps each character to one byte, and characters outside Latin-1 become '?'.
    output.write(text.toByteArray(Charsets.ISO_8859_1))
    output.flush()
    return output
  }

  /**
   * Sends a short plain-text error. For HEAD the Content-Length still describes the body that is
   * left out. A 405 also lists the allowed methods.
   */
  private fun failure(connection: Connection, code: Int, head: Boolean) {
    val body = "Mídia indisponível.".toByteArray()
    val headers = linkedMapOf(
        "Content-Type" to "text/plain; charset=utf-8",
        "Content-Length" to body.size.toString(),
    )
    if (code == 405) headers["Allow"] = "GET, HEAD"
    val output = writeHeaders(connection, code, headers)
    if (!head) {
      output.write(body)
      output.flush()
    }
  }

  /**
   * compareAndSet makes repeated calls no-ops. Stopping the listener first keeps new sockets out
   * before calls and connections are cancelled. Clearing routes makes every later lookup a 404.
   * The join is skipped on the accept thread itself and waits at most 200 ms.
   */
  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    runCatching { server.close() }
    calls.forEach(Call::cancel)
    connections.keys.forEach { runCatching { it.close() } }
    workers.shutdownNow()
    watchdog.shutdownNow()
    connections.clear()
    synchronized(routeLock) {
      routes.clear()
      routeByUrl.clear()
    }
    if (Thread.currentThread() != acceptThread) runCatching { acceptThread.join(200) }
  }

  /**
   * Recognises the usual HLS playlist types, ignoring parameters and case.
   */
  private fun isHlsMime(value: String?): Boolean = value?.substringBefore(';')?.trim()?.lowercase(Locale.US) in setOf(
      "application/vnd.apple.mpegurl",
      "application/x-mpegurl",
      "application/mpegurl",
      "audio/mpegurl",
      "audio/x-mpegurl",
  )

  /**
   * A specific, non-octet-stream type decides alone. Otherwise the path's .m3u8 or .m3u ending
   * decides, ignoring case.
   */
  internal fun isHls(mime: String?, url: HttpUrl): Boolean {
    if (!mime.isNullOrBlank() &&
        !mime.substringBefore(';').trim().equals("application/octet-stream", true)) {
      return isHlsMime(mime)
    }
    return url.encodedPath.endsWith(".m3u8", true) || url.encodedPath.endsWith(".m3u", true)
  }

  /**
   * A known type fixes the suffix. Otherwise the last path segment's extension is used if listed,
   * so movie.MKV with no type gives mkv, and anything else becomes bin.
   */
  private fun extension(upstream: HttpUrl, mime: String?): String {
    if (isHlsMime(mime)) return "m3u8"
    when (mime) {
      "video/mp4" -> return "mp4"
      "video/mkv", "video/x-mkv", "video/x-matroska", "application/x-matroska" -> return "mkv"
      "video/webm" -> return "webm"
      "video/mp2t" -> return "ts"
      "audio/mpeg" -> return "mp3"
      "audio/aac" -> return "aac"
      "text/vtt" -> return "vtt"
    }
    val name = upstream.pathSegments.lastOrNull()?.substringAfterLast('.', "")?.lowercase(Locale.US)
    return name?.takeIf(EXTENSIONS::contains) ?: "bin"
  }

  /**
   * headersSent is volatile because the watchdog thread reads it. lastProgress holds
   * System.nanoTime and is refreshed as bytes move.
   */
  internal class Connection(val socket: Socket) {
    @Volatile var headersSent = false
    val lastProgress = AtomicLong(System.nanoTime())
  }

  internal data class Route(
      val upstream: HttpUrl,
      val mime: String?,
      val path: String,
      val allowRecovery: Boolean,
  )

  /**
   * start and end are inclusive offsets within total. The validator pair is sent as If-Range and
   * must be echoed by the resumed response.
   */
  private data class Recovery(
      val start: Long,
      val end: Long,
      val total: Long,
      val validatorName: String,
      val validator: String,
  )

  /**
   * A mutable holder lets copyBody add to one byte count across the first response and every
   * resume.
   */
  private class LongRef(var value: Long = 0L)

  /**
   * Because it extends IOException, a status failure is also caught wherever IOException is, as in
   * the HEAD fallback.
   */
  internal class HttpFailure(val code: Int) : IOException()

  /**
   * Header names are lowercased by readRequest, so lookups use lowercase keys.
   */
  internal data class PeerRequest(
      val method: String,
      val path: String,
      val headers: Map<String, String>,
  )

  companion object {
    private const val MAX_ROUTES = 16_384
    private const val MAX_MANIFEST = 1024 * 1024
    private val MIME = Regex("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")
    private val CONTENT_RANGE = Regex(
        """bytes (?:(?:[0-9]+-[0-9]+)|\*)/(?:[0-9]+|\*)""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Matches only paths built by registerRoute: 48 hex characters and a suffix of one to eight
     * lowercase alphanumeric characters.
     */
    private val PATH = Regex("""/r/[a-f0-9]{48}\.[a-z0-9]{1,8}""")
    private val EXTENSIONS = setOf("mp4", "m4v", "mkv", "avi", "webm", "ts", "m4s", "aac", "mp3",
        "vtt", "key", "bin", "m3u8", "m3u")
  }
}
