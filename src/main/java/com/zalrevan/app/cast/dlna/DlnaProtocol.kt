/*
 * The UPnP/DLNA wire formats the DLNA client speaks, as pure functions over strings:
 * - SSDP: searchPacket builds an M-SEARCH for one search target (MX 2, sent to the multicast group
 *   239.255.255.250:1900), and parseSsdp reads a "HTTP/1.1 200 OK" answer's LOCATION and USN,
 *   accepting only a LOCATION on the private IPv4 address that sent the answer.
 * - Device description: description reads the device description XML, finds the first device (the
 *   root or an embedded one) offering an AVTransport service and resolves its control URLs against
 *   URLBase or the description's own address; every URL must stay on that host.
 * - SOAP: soap wraps one action and its arguments in a SOAP 1.1 envelope; parseSoap turns an action
 *   response into a map of its output arguments, and a UPnP fault into a DlnaException carrying
 *   the UPnP error code (for example 701 "transition not available", 710 "seek mode not supported").
 * - DIDL-Lite: metadata describes the media URL as one video item with DLNA protocolInfo, byte seek
 *   offered (DLNA.ORG_OP=01) for on-demand media and not for live streams (DLNA.ORG_OP=00).
 * - Time: parseTime reads H+:MM:SS[.F] or H+:MM:SS.F0/F1 ("0:01:30.5" is 90,500 ms) and formatTime
 *   writes HH:MM:SS ("00:01:35" for 95,000 ms).
 * Only http URLs whose host is a private IPv4 literal count as local (isPrivateIpv4).
 */
package com.zalrevan.app.cast.dlna

import android.util.Xml
import java.io.StringReader
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.xmlpull.v1.XmlPullParser

object DlnaProtocol {
    private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:"
    private const val CONNECTION_MANAGER = "urn:schemas-upnp-org:service:ConnectionManager:"

    /** One SSDP answer: the description address and the unique service name. */
    data class Advertisement(val location: String, val usn: String)

    /**
     * Throws unless the control URL is a local http URL and the service is AVTransport, so no
     * command ever goes to an address outside the Wi-Fi.
     */
    fun validateDevice(device: DlnaDevice) {
        if (localUrl(device.controlUrl) == null || !device.serviceType.startsWith(AV_TRANSPORT)) {
            throw DlnaException("Este aparelho não é uma TV DLNA desta rede. Busque as TVs novamente.")
        }
    }

    /**
     * True for a dotted IPv4 literal in 10/8, 172.16/12, 192.168/16, 169.254/16 (UPnP Auto-IP) or
     * 127/8 (this device, where a local stand-in answers). "192.168.0.10" is true, "8.8.8.8" and
     * "tv.local" are false.
     */
    fun isPrivateIpv4(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || !it.all(Char::isDigit) }) return false
        val octets = parts.map(String::toInt)
        if (octets.any { it > 255 }) return false
        val (a, b) = octets
        return a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
    }

    fun searchPacket(target: String): ByteArray =
        ("M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: 2\r\n" +
            "ST: $target\r\n" +
            "\r\n").toByteArray(Charsets.US_ASCII)

    /**
     * Null unless the answer is a 200 with a LOCATION whose host is [senderAddress]; a missing USN
     * falls back to the location.
     */
    fun parseSsdp(response: String, senderAddress: String): Advertisement? {
        val lines = response.split("\r\n", "\n")
        if (!Regex("HTTP/1\\.[01] 200\\b.*").matches(lines.first().trim())) return null
        val headers = lines.drop(1).mapNotNull { line ->
            val separator = line.indexOf(':')
            if (separator <= 0) null else line.substring(0, separator).trim().uppercase(Locale.US) to line.substring(separator + 1).trim()
        }.toMap()
        val location = headers["LOCATION"] ?: return null
        val url = localUrl(location) ?: return null
        if (url.host != senderAddress) return null
        return Advertisement(url.toString(), headers["USN"]?.takeIf { it.isNotBlank() } ?: url.toString())
    }

    /** The parsed URL when [location] is http on a private IPv4 host without user info, else null. */
    fun localUrl(location: String): HttpUrl? {
        val url = location.trim().toHttpUrlOrNull() ?: return null
        if (url.scheme != "http" || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
        return url.takeIf { isPrivateIpv4(it.host) }
    }

    /**
     * Reads a device description. [usn] (the UDN part of the USN) names the device when the XML
     * has no UDN, and "TV DLNA" stands in for a missing friendlyName. Null when no device offers
     * AVTransport or a control URL leaves the description's host.
     */
    fun description(xml: String, location: String, usn: String): DlnaDevice? {
        val base = localUrl(location) ?: return null
        val root = try {
            parseXml(xml)
        } catch (_: Exception) {
            return null
        }
        val urlBase = root.child("URLBase")?.text?.let { localUrl(it) }?.takeIf { it.host == base.host } ?: base
        fun resolve(value: String?): String? =
            value?.trim()?.let(urlBase::resolve)?.takeIf { it.host == base.host }?.let { localUrl(it.toString()) }?.toString()

        val devices = ArrayDeque(listOfNotNull(root.child("device")))
        while (devices.isNotEmpty()) {
            val device = devices.removeFirst()
            val services = device.child("serviceList")?.children("service").orEmpty()
            val transport = services.firstOrNull { it.child("serviceType")?.text?.trim()?.startsWith(AV_TRANSPORT) == true }
            val controlUrl = resolve(transport?.child("controlURL")?.text)
            if (transport != null && controlUrl != null) {
                val manager = services.firstOrNull { it.child("serviceType")?.text?.trim()?.startsWith(CONNECTION_MANAGER) == true }
                val managerUrl = resolve(manager?.child("controlURL")?.text)
                return DlnaDevice(
                    id = device.child("UDN")?.text?.trim()?.takeIf { it.isNotEmpty() } ?: usn,
                    name = device.child("friendlyName")?.text?.trim()?.takeIf { it.isNotEmpty() } ?: "TV DLNA",
                    manufacturer = device.child("manufacturer")?.text?.trim().orEmpty(),
                    descriptionUrl = base.toString(),
                    controlUrl = controlUrl,
                    serviceType = transport.child("serviceType")!!.text.trim(),
                    connectionManagerControlUrl = managerUrl,
                    connectionManagerServiceType = manager?.child("serviceType")?.text?.trim()?.takeIf { managerUrl != null },
                )
            }
            devices.addAll(device.child("deviceList")?.children("device").orEmpty())
        }
        return null
    }

    /** The ConnectionManager control URL and service type, when the TV has a local one. */
    fun connectionManagerEndpoint(device: DlnaDevice): Pair<String, String>? {
        val url = device.connectionManagerControlUrl?.let(::localUrl) ?: return null
        val service = device.connectionManagerServiceType?.takeIf { it.startsWith(CONNECTION_MANAGER) } ?: return null
        return url.toString() to service
    }

    /** A SOAP 1.1 envelope calling [action] of [service]; argument values are XML-escaped. */
    fun soap(service: String, action: String, arguments: Map<String, String>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
        append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
        append("<u:").append(action).append(" xmlns:u=\"").append(escape(service)).append("\">")
        for ((name, value) in arguments) append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>')
        append("</u:").append(action).append("></s:Body></s:Envelope>")
    }

    /**
     * The output arguments of the response inside Body, by local name. A Fault throws
     * DlnaException with its UPnPError errorCode; XML that does not parse throws too.
     */
    fun parseSoap(xml: String): Map<String, String> {
        val envelope = try {
            parseXml(xml)
        } catch (_: Exception) {
            throw DlnaException("A TV devolveu uma resposta DLNA inválida.")
        }
        val body = envelope.child("Body") ?: throw DlnaException("A TV devolveu uma resposta DLNA inválida.")
        val response = body.children.firstOrNull() ?: return emptyMap()
        if (response.name == "Fault") {
            val error = response.child("detail")?.child("UPnPError")
            val code = error?.child("errorCode")?.text?.trim()?.toIntOrNull()
            throw DlnaException(
                if (code != null) "A TV recusou o comando DLNA (erro UPnP $code)." else "A TV recusou o comando DLNA.",
                upnpErrorCode = code,
            )
        }
        return response.children.associate { it.name to it.text }
    }

    /** DIDL-Lite for one video item playing [url] as [mimeType]. */
    fun metadata(url: String, title: String, mimeType: String, isLive: Boolean): String {
        // Streaming, background and stall transfer modes with DLNA 1.5 (0x01700000); a live stream
        // also grows at its end (SN increasing, 0x04000000).
        val flags = if (isLive) "05700000000000000000000000000000" else "01700000000000000000000000000000"
        val protocolInfo = "http-get:*:$mimeType:DLNA.ORG_OP=${if (isLive) "00" else "01"};DLNA.ORG_CI=0;DLNA.ORG_FLAGS=$flags"
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
            "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escape(title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"${escape(protocolInfo)}\">${escape(url)}</res>" +
            "</item></DIDL-Lite>"
    }

    /** Null for null, blank, NOT_IMPLEMENTED or any text outside the UPnP time format. */
    fun parseTime(value: String?): Long? {
        val match = TIME.matchEntire(value?.trim() ?: return null) ?: return null
        val (hours, minutes, seconds, fraction, numerator, denominator) = match.destructured
        if (minutes.toInt() > 59 || seconds.toInt() > 59 || hours.length > 6) return null
        val whole = (hours.toLong() * 3600 + minutes.toLong() * 60 + seconds.toLong()) * 1000
        val part = when {
            fraction.isNotEmpty() -> ("0.$fraction".toDouble() * 1000).toLong()
            denominator.isNotEmpty() && denominator.toLong() > 0 && numerator.toLong() < denominator.toLong() ->
                numerator.toLong() * 1000 / denominator.toLong()
            else -> 0L
        }
        return whole + part
    }

    /** Negative values are written as 00:00:00; hours keep two digits at least. */
    fun formatTime(ms: Long): String {
        val total = ms.coerceAtLeast(0L) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)
    }

    private val TIME = Regex("""(\d+):(\d{1,2}):(\d{1,2})(?:\.(\d{1,9})|\.(\d{1,9})/(\d{1,9}))?""")

    private fun escape(value: String): String = buildString(value.length) {
        for (c in value) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> append(c)
        }
    }

    /** An element by local name, with its direct text and child elements. */
    private class Node(val name: String) {
        val children = mutableListOf<Node>()
        val content = StringBuilder()
        val text: String get() = content.toString()
        fun child(name: String): Node? = children.firstOrNull { it.name == name }
        fun children(name: String): List<Node> = children.filter { it.name == name }
    }

    /** Parses with namespace processing, so names are local ("s:Body" is Body), and returns the root. */
    private fun parseXml(xml: String): Node {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(StringReader(xml))
        val stack = ArrayDeque<Node>()
        var root: Node? = null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val node = Node(parser.name)
                    if (stack.isEmpty()) root = node else stack.last().children.add(node)
                    stack.addLast(node)
                }
                XmlPullParser.TEXT -> stack.lastOrNull()?.content?.append(parser.text)
                XmlPullParser.END_TAG -> stack.removeLast()
                XmlPullParser.END_DOCUMENT -> return root ?: throw IllegalArgumentException("Empty XML")
            }
        }
    }
}
