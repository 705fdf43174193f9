/*
 * Checks a video address before it is sent to the TV by fetching its first 4096 bytes with one
 * ranged GET. probe validates the address, turns OkHttp's callback into a suspending result and
 * reports every failure as a MediaSourceProbeException. readInfo turns the status, Content-Range
 * header and sampled bytes into a MediaSourceInfo, reading from the still-open body.
 */
package com.zalrevan.app.cast

import com.zalrevan.app.data.ApiClient
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class MediaSourceProbe(
    client: OkHttpClient = ApiClient.mediaHttpClient,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS
) {
    /**
     * Redirects are always followed, so finalUrl is the address reached after any redirects.
     */
    private val http = client.newBuilder()
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    init {
        require(timeoutMs > 0L)
    }

    suspend fun probe(url: String): MediaSourceInfo {
        val normalizedUrl = url.trim()
        val parsedUrl = normalizedUrl.toHttpUrlOrNull()
        // Rejects text that OkHttp cannot parse as an http or https URL, text longer than 8192
        // characters, and text with control characters such as a newline. Surrounding spaces were
        // already trimmed away.
        if (parsedUrl == null || normalizedUrl.length > 8192 || normalizedUrl.any { it.code < 0x20 }) {
            throw MediaSourceProbeException(
                "Este endereço de vídeo não pode ser enviado à TV.",
                MediaSourceProblem.INVALID_SOURCE
            )
        }
        // Identity encoding keeps the sampled bytes and Content-Range in raw file bytes.
        return suspendCancellableCoroutine { continuation ->
            val request = Request.Builder()
                .url(parsedUrl)
                .header("Range", "bytes=0-4095")
                .header("Accept", "*/*")
                .header("Accept-Encoding", "identity")
                .get()
                .build()
            val call = http.newCall(request)
            // This limit covers the whole call, including the body reads inside readInfo.
            call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
            // After a cancellation the callbacks find the continuation inactive and do nothing.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    // Every transport failure becomes the same UNREACHABLE error, and the
                    // IOException detail is dropped.
                    if (continuation.isActive) continuation.resumeWithException(unreachable())
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val info = response.use { readInfo(it, normalizedUrl) }
                        if (continuation.isActive) continuation.resume(info)
                    } catch (e: Exception) {
                        // Errors that readInfo raises keep their category. Any other exception,
                        // such as a timeout during a read, becomes UNREACHABLE.
                        if (continuation.isActive) continuation.resumeWithException(
                            if (e is MediaSourceProbeException) e else unreachable()
                        )
                    }
                }
            })
        }
    }

    internal fun readInfo(response: Response, original: String): MediaSourceInfo {
        // These statuses get their own categories before the generic check, so they never become
        // HTTP_ERROR.
        when (response.code) {
            401, 403 -> throw MediaSourceProbeException(
                "O servidor não autorizou o acesso a este vídeo. Atualize o conteúdo e tente novamente.",
                MediaSourceProblem.FORBIDDEN,
                response.code
            )
            404, 410 -> throw MediaSourceProbeException(
                "Este vídeo não está mais disponível no servidor.",
                MediaSourceProblem.NOT_FOUND,
                response.code
            )
        }
        if (!response.isSuccessful) {
            throw MediaSourceProbeException(
                "O servidor não conseguiu fornecer o vídeo (HTTP ${response.code}).",
                MediaSourceProblem.HTTP_ERROR,
                response.code
            )
        }
        val body = response.body ?: throw noMedia()
        // For example, "bytes 0-4095/1048576" gives 0, 4095 and 1048576. A total of "*" yields
        // null, and a missing or malformed header leaves all three values null.
        val contentRange = response.header("Content-Range")?.trim()?.let(CONTENT_RANGE::matchEntire)
        val rangeStart = contentRange?.groupValues?.get(1)?.toLongOrNull()
        val rangeEnd = contentRange?.groupValues?.get(2)?.toLongOrNull()
        val rangeTotal = contentRange?.groupValues?.get(3)?.toLongOrNull()
        // A 206 passes only if it starts at 0, has an end, and has a known total larger than that
        // end. A 206 without a parsable header fails here. A 200, where the server ignored Range,
        // skips this check.
        if (response.code == 206 && (rangeStart != 0L || rangeEnd == null || rangeEnd < 0L || rangeTotal != null && rangeTotal <= rangeEnd)) {
            throw MediaSourceProbeException(
                "O servidor devolveu um trecho inválido do vídeo. Tente novamente.",
                MediaSourceProblem.HTTP_ERROR,
                response.code
            )
        }
        val buffer = ByteArrayOutputStream(PROBE_BYTES)
        val chunk = ByteArray(1024)
        val source = body.source()
        // Stop reading early once magic bytes identify the format.
        while (buffer.size() < PROBE_BYTES) {
            // Each read asks only for the bytes still missing, so the buffer never grows past
            // PROBE_BYTES.
            val read = source.read(chunk, 0, minOf(chunk.size, PROBE_BYTES - buffer.size()))
            if (read < 0) break
            if (read > 0) buffer.write(chunk, 0, read)
            // Only bytes are passed here, so only magic bytes can end the loop early.
            if (MediaFormat.detect(buffer.toByteArray(), null, "").evidence == MediaFormatEvidence.MAGIC) break
        }
        if (buffer.size() == 0) throw noMedia()
        val finalUrl = response.request.url.toString()
        val headerMime = MediaFormat.normalizeMime(response.header("Content-Type"))
        val probeBytes = buffer.toByteArray()
        // The final classification also weighs the Content-Type header and the redirected URL.
        val format = MediaFormat.detect(probeBytes, headerMime, finalUrl)
        if (format.kind == MediaKind.HTML || format.kind == MediaKind.JSON) {
            throw MediaSourceProbeException(
                "O servidor devolveu uma página ou mensagem de erro em vez do vídeo. Atualize o conteúdo e tente novamente.",
                MediaSourceProblem.NOT_MEDIA,
                response.code
            )
        }
        // For a 206 the file size comes from the range total, since the body is only the sample. A
        // negative length, meaning unknown, becomes null.
        val contentLength = if (response.code == 206) rangeTotal else body.contentLength().takeIf { it >= 0L }
        return MediaSourceInfo(
            url = finalUrl,
            mimeType = format.mimeType,
            kind = format.kind,
            originalUrl = original,
            contentLength = contentLength,
            byteRangeSupported = response.code == 206 && contentRange != null,
            responseContentType = headerMime,
            evidence = format.evidence,
            bytesInspected = buffer.size()
        )
    }

    private fun noMedia() = MediaSourceProbeException(
        "O servidor devolveu um conteúdo vazio em vez do vídeo.",
        MediaSourceProblem.NOT_MEDIA
    )

    internal fun unreachable() = MediaSourceProbeException(
        "Não foi possível verificar o vídeo. Confira a conexão e tente novamente.",
        MediaSourceProblem.UNREACHABLE
    )

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 8_000L
        const val PROBE_BYTES = 4_096
        val CONTENT_RANGE = Regex(
            """bytes\s+(\d+)-(\d+)/(\d+|\*)""",
            RegexOption.IGNORE_CASE
        )
    }
}
