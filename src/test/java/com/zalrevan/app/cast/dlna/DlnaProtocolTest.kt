/*
 * Pins DlnaProtocol's rules, one family per test. These are building the SSDP search and accepting
 * its answers, reading a device description into a DlnaDevice and checking its URLs stay local,
 * escaping DIDL-Lite metadata inside SOAP envelopes and reading replies and faults, and converting
 * UPnP clock strings to and from milliseconds. Every case feeds fixed text and compares the
 * result; no socket is opened.
 */
package com.zalrevan.app.cast.dlna

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SSDP, device description, SOAP, DIDL-Lite and time rules DLNA casting rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DlnaProtocolTest {
    @Test
    fun ssdpSearchesAndAcceptsOnlyAnswersPointingAtTheirLocalSender() {
        val packet = String(DlnaProtocol.searchPacket("ssdp:all"), Charsets.US_ASCII)
        assertTrue(packet.startsWith("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"))
        assertTrue(packet.contains("MAN: \"ssdp:discover\"\r\n") && packet.endsWith("ST: ssdp:all\r\n\r\n"))

        // The location header is lower-case here, so parseSsdp must match header names regardless
        // of case.
        fun answer(location: String) = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\n" +
            "location: $location\r\nUSN: uuid:tv-1::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
        // The second argument is the sender's address. An answer is kept only when its location
        // host is that sender.
        val ad = DlnaProtocol.parseSsdp(answer("http://192.168.1.20:8080/desc.xml"), "192.168.1.20")
        assertEquals("http://192.168.1.20:8080/desc.xml", ad?.location)
        assertEquals("uuid:tv-1::urn:schemas-upnp-org:device:MediaRenderer:1", ad?.usn)
        assertNull(DlnaProtocol.parseSsdp(answer("http://192.168.1.21:8080/desc.xml"), "192.168.1.20"))
        assertNull(DlnaProtocol.parseSsdp(answer("http://8.8.8.8/desc.xml"), "8.8.8.8"))
        // A NOTIFY, which is not a 200 search answer and here also has no USN, yields null.
        assertNull(DlnaProtocol.parseSsdp("NOTIFY * HTTP/1.1\r\nLOCATION: http://10.0.0.2/d.xml\r\n\r\n", "10.0.0.2"))
    }

    @Test
    fun descriptionFindsTheEmbeddedRendererAndKeepsItsUrlsOnTheDescriptionHost() {
        fun xml(control: String) = """<?xml version="1.0"?>
            <root xmlns="urn:schemas-upnp-org:device-1-0"><device>
              <deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>Hub</friendlyName>
              <deviceList><device>
                <friendlyName>Sala &amp; TV</friendlyName><manufacturer>ACME</manufacturer><UDN>uuid:tv-1</UDN>
                <serviceList>
                  <service><serviceType>urn:schemas-upnp-org:service:ConnectionManager:1</serviceType><controlURL>/cm</controlURL></service>
                  <service><serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType><controlURL>$control</controlURL></service>
                </serviceList>
              </device></deviceList>
            </device></root>"""
        // The root is a Basic hub, and the renderer is the embedded device with an AVTransport
        // service. Its UDN uuid:tv-1 is used rather than the uuid:x passed in, and its
        // friendlyName is unescaped to Sala & TV. Relative av/control resolves against the
        // description's folder /dmr/, while /cm resolves against the host root.
        val device = DlnaProtocol.description(xml("av/control"), "http://192.168.1.20:8080/dmr/desc.xml", "uuid:x")!!
        assertEquals(DlnaDevice("uuid:tv-1", "Sala & TV", "ACME", "http://192.168.1.20:8080/dmr/desc.xml",
            "http://192.168.1.20:8080/dmr/av/control", "urn:schemas-upnp-org:service:AVTransport:1",
            "http://192.168.1.20:8080/cm", "urn:schemas-upnp-org:service:ConnectionManager:1"), device)
        DlnaProtocol.validateDevice(device)
        assertEquals("http://192.168.1.20:8080/cm" to "urn:schemas-upnp-org:service:ConnectionManager:1",
            DlnaProtocol.connectionManagerEndpoint(device))
        assertNull(DlnaProtocol.description(xml("http://192.168.1.99/av"), "http://192.168.1.20:8080/desc.xml", "uuid:x"))
        try {
            // validateDevice throws DlnaException for a control URL on a public address such as
            // 203.0.113.5.
            DlnaProtocol.validateDevice(device.copy(controlUrl = "http://203.0.113.5/av"))
            fail("a control URL outside the local network must be refused")
        } catch (_: DlnaException) {
        }
    }

    @Test
    fun soapEscapesArgumentsReadsResponsesAndTurnsFaultsIntoUpnpCodes() {
        // metadata escapes both the title and the & in the resource URL. A non-live item
        // advertises DLNA.ORG_OP=01 and a live one advertises 00.
        val metadata = DlnaProtocol.metadata("http://10.0.0.2:4000/r/a.mp4?x=1&y=2", "Tom & Jerry", "video/mp4", false)
        assertTrue(metadata.contains("<dc:title>Tom &amp; Jerry</dc:title>"))
        assertTrue(metadata.contains("protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_OP=01;"))
        assertTrue(metadata.contains(">http://10.0.0.2:4000/r/a.mp4?x=1&amp;y=2</res>"))
        assertTrue(DlnaProtocol.metadata("http://10.0.0.2/live.ts", "Canal", "video/mp2t", true).contains("DLNA.ORG_OP=00;"))

        // linkedMapOf keeps argument order, so InstanceID comes first in the envelope.
        val envelope = DlnaProtocol.soap("urn:schemas-upnp-org:service:AVTransport:1", "SetAVTransportURI",
            linkedMapOf("InstanceID" to "0", "CurrentURIMetaData" to metadata))
        assertTrue(envelope.contains("<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>"))
        // The DIDL-Lite document is escaped once more as an argument value, so no raw <DIDL-Lite
        // tag appears in the envelope.
        assertTrue(envelope.contains("<CurrentURIMetaData>&lt;DIDL-Lite ") && !envelope.contains("<DIDL-Lite"))

        val reply = """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>
            <u:GetPositionInfoResponse xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
            <Track>1</Track><RelTime>0:01:30</RelTime><TrackURI>http://a/b?c=1&amp;d=2</TrackURI>
            </u:GetPositionInfoResponse></s:Body></s:Envelope>"""
        // parseSoap maps each response argument by element name and unescapes its text, turning
        // &amp; back into &.
        val values = DlnaProtocol.parseSoap(reply)
        assertEquals("0:01:30", values["RelTime"])
        assertEquals("http://a/b?c=1&d=2", values["TrackURI"])

        val fault = """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><s:Fault>
            <faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>
            <UPnPError xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>701</errorCode>
            <errorDescription>Transition not available</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>"""
        // A Fault body throws DlnaException carrying the UPnPError errorCode, which is 701 here.
        try {
            DlnaProtocol.parseSoap(fault)
            fail("a UPnP fault must throw")
        } catch (error: DlnaException) {
            assertEquals(701, error.upnpErrorCode)
        }
    }

    @Test
    fun timesFollowTheUpnpClockFormat() {
        // In H:MM:SS form, 1 min 30 s is 90_000 ms. Hours may have two digits and a decimal
        // fraction: 3600 + 120 + 3 + 0.5 s gives 3_723_500 ms.
        assertEquals(90_000L, DlnaProtocol.parseTime("0:01:30"))
        assertEquals(3_723_500L, DlnaProtocol.parseTime("01:02:03.5"))
        // A fraction written as 1/2 adds 500 ms to 10 s.
        assertEquals(10_500L, DlnaProtocol.parseTime("0:00:10.1/2"))
        // Text that is not a time, and fields out of range such as 75 minutes, give null.
        assertNull(DlnaProtocol.parseTime("NOT_IMPLEMENTED"))
        assertNull(DlnaProtocol.parseTime("0:75:00"))
        // Formatting drops the leftover 750 ms and pads hours to two digits. 100_000 s is 27 h 46
        // min 40 s, with no wrap at 24 h.
        assertEquals("00:01:35", DlnaProtocol.formatTime(95_750L))
        assertEquals("27:46:40", DlnaProtocol.formatTime(100_000_000L))
    }
}
