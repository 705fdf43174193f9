/*
 * Sends SOAP control actions to DLNA devices and fetches their description documents over HTTP
 * with OkHttp. The public methods action, sinkProtocolInfo and describe all build a request and
 * pass it to exchange, which turns OkHttp's callback into a suspending call. action and
 * sinkProtocolInfo go through send, which wraps arguments in a SOAP envelope and maps HTTP status
 * codes to DlnaException. exchange limits reply bodies to 256 KiB and decodes them into an
 * HttpReply.
 */
package com.zalrevan.app.cast.dlna

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * clientProvider is called on every exchange, so each request uses whichever client it returns at
 * that moment.
 */
class DlnaHttpTransport(
    private val clientProvider: () -> OkHttpClient
) : DlnaTransport {

    override suspend fun action(
        device: DlnaDevice,
        action: String,
        args: Map<String, String>
    ): Map<String, String> {
        DlnaProtocol.validateDevice(device)
        return send(device.controlUrl, device.serviceType, action, args)
    }

    suspend fun sinkProtocolInfo(device: DlnaDevice): String? {
        // Returns null without sending anything when connectionManagerEndpoint finds no endpoint.
        val (url, service) = DlnaProtocol.connectionManagerEndpoint(device) ?: return null
        // A missing or blank Sink value also yields null.
        return send(url, service, "GetProtocolInfo", emptyMap())["Sink"]
            ?.takeIf { it.isNotBlank() }
    }

    private suspend fun send(
        url: String,
        service: String,
        action: String,
        arguments: Map<String, String>
    ): Map<String, String> {
        val envelope = DlnaProtocol.soap(service, action, arguments)
        val request = Request.Builder()
            .url(url)
            .header("SOAPAction", "\"$service#$action\"")
            .header("Accept", "text/xml")
            .post(envelope.toRequestBody("text/xml; charset=utf-8".toMediaType()))
            .build()
        // Only SetAVTransportURI gets the longer timeouts in exchange.
        val media = action == "SetAVTransportURI"
        val reply = exchange(request, media)
        // A 3xx reply is rejected before its body is parsed.
        if (reply.code in 300..399) {
            throw DlnaException("A TV tentou redirecionar o controle DLNA. Selecione o dispositivo novamente.")
        }
        // Parsing runs before the status check, so an exception that parseSoap throws on a body
        // surfaces instead of the HTTP-code error.
        val parsed = if (reply.xml.isNotBlank()) {
            DlnaProtocol.parseSoap(reply.xml)
        } else {
            emptyMap()
        }
        if (reply.code !in 200..299) {
            throw DlnaException("A TV recusou o comando DLNA (HTTP ${reply.code}).")
        }
        // Get actions must return a body. Other actions accept an empty reply and return an empty
        // map.
        if (reply.xml.isBlank() && action.startsWith("Get")) {
            throw DlnaException("A TV não informou o estado da reprodução.")
        }
        return parsed
    }

    suspend fun describe(
        advertisement: DlnaProtocol.Advertisement
    ): DlnaDevice? {
        // When localUrl rejects the location, no request is made.
        val url = DlnaProtocol.localUrl(advertisement.location) ?: return null
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/xml")
            .get()
            .build()
        val reply = exchange(request)
        // Here a non-2xx status yields null, but network and body-size failures from exchange
        // still throw.
        if (reply.code !in 200..299) {
            return null
        }
        return DlnaProtocol.description(
            xml = reply.xml,
            location = url.toString(),
            usn = advertisement.usn.substringBefore("::")
        )
    }

    private suspend fun exchange(
        request: Request,
        openingMedia: Boolean = false
    ): HttpReply = suspendCancellableCoroutine { continuation ->
        val base = clientProvider()
        // Opening media can take a while on some TVs, so allow a longer wait.
        val client = if (openingMedia) {
            // newBuilder keeps the base client's other settings and raises only the read and call
            // timeouts to 15 seconds.
            base.newBuilder()
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
        } else {
            base
        }
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call. The onFailure that follows finds the
        // continuation inactive.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            // The IOException is replaced by a DlnaException with a user-facing message.
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        DlnaException("Não foi possível falar com a TV. Confira se ela continua ligada e no mesmo Wi-Fi.")
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val reply = response.use { result ->
                        val body = result.body
                            ?: throw DlnaException("A TV devolveu uma resposta vazia.")
                        // Replies are capped at 256 KiB.
                        if (body.contentLength() > 262_144L) {
                            // contentLength is -1 when unknown, so the loop below also enforces
                            // the cap on bodies without a declared length.
                            throw DlnaException("A resposta DLNA da TV é muito grande.")
                        }
                        val output = ByteArrayOutputStream()
                        body.byteStream().use { input ->
                            val buffer = ByteArray(4096)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // With 260,000 bytes already stored, a 4,096-byte read makes
                                // 264,096, which exceeds 262,144 and throws.
                                if (output.size() + read > 262_144) {
                                    throw DlnaException("A resposta DLNA da TV é muito grande.")
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                        HttpReply(
                            code = result.code,
                            xml = output.toString(
                                (body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8)
                                    .name()
                            )
                        )
                    }
                    if (continuation.isActive) {
                        continuation.resume(reply)
                    }
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            if (e is DlnaException) e
                            else DlnaException("Não foi possível ler a resposta da TV.")
                        )
                    }
                }
            }
        })
    }

    private data class HttpReply(val code: Int, val xml: String)
}
