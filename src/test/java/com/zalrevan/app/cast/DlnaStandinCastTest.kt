package com.zalrevan.app.cast

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.zalrevan.app.assertPlays
import com.zalrevan.app.cast.dlna.DlnaDevice
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.Standins

/**
 * Casting a catalogue movie to the stand-in TV of stubs/ (DlnaRenderer, found by SSDP on
 * 127.0.0.1:1900) through the app-wide TvPlaybackSessions view-model, as the player joins it: the
 * picker's discovery lists the TV, picking it loads the stream through the phone's relay and the
 * TV plays it (a player here plays what the relay serves); pause, seek and disconnect reach the TV. The phone's Wi-Fi is a Robolectric network
 * whose address is 127.0.0.1; what the TV does is read back from its own AVTransport answers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DlnaStandinCastTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val movie = TvMedia("https://iptv.example/movie/ana501/linha501/1001.mp4", "Rota de Fuga", "video/mp4", false, 0, 0, true)

    @Before
    fun wifiAndStandins() {
        Standins.start()
        val loopback = InetAddress.getByName("127.0.0.1")
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val wifi = ShadowNetwork.newInstance(77)
        connectivity.clearAllNetworks()
        connectivity.addNetwork(wifi, null)
        connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        connectivity.setLinkProperties(wifi, LinkProperties().apply { addLinkAddress(LinkAddress(loopback, 8)) })
    }

    /** Ends the session as leaving the app does, so the next test gets a new view-model. */
    @After
    fun clearSessions() = TvPlaybackSessions.viewModelStore.clear()

    @Test
    fun thePickerFindsTheStandinTvAndPickingItPlaysTheMovieThroughTheRelay() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val tv = TvPlaybackSessions.get(app)
        var picked: DlnaDevice? = null
        TvDevicePicker(activity, activity.lifecycleScope, tv.client, false, {}, {}, { picked = it }, {}).show()
        val list = findList(ShadowDialog.getLatestDialog().window!!.decorView)!!
        waitFor { list.adapter.count == 2 }
        assertEquals("TV da Sala (stand-in)", list.adapter.getItem(1))
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        val device = picked!!

        var result: Pair<Boolean, String>? = null
        tv.connect(device, movie) { ok, message -> result = ok to message }
        waitFor { result != null }
        assertEquals(true to "Transmitindo para TV da Sala (stand-in).", result)
        assertTrue(tv.state.value.active && tv.state.value.playing)
        assertEquals("PLAYING", transport(device, "GetTransportInfo")["CurrentTransportState"])
        // The TV was given the relay on the phone's address, not the provider's URL.
        val relay = transport(device, "GetMediaInfo")["CurrentURI"]!!
        assertTrue(relay.startsWith("http://127.0.0.1:"))
        // What the TV is given is the stand-in's movie as media: a player plays it.
        ExoPlayer.Builder(app).build().apply { setMediaItem(MediaItem.fromUri(relay)); prepare(); play() }.also(::assertPlays).release()
    }

    @Test
    fun pauseSeekAndDisconnectReachTheTvAndHandTheMovieBack() {
        val tv = TvPlaybackSessions.get(app)
        val device = discover(tv).single()
        var connected = false
        tv.connect(device, movie) { ok, _ -> connected = ok }
        waitFor { connected && !tv.state.value.connecting }

        val errors = mutableListOf<String>()
        tv.pause { errors += it }
        waitFor { !tv.state.value.commandBusy }
        assertEquals("PAUSED_PLAYBACK", transport(device, "GetTransportInfo")["CurrentTransportState"])

        tv.seek(95_000) { errors += it }
        waitFor { !tv.state.value.commandBusy }
        assertEquals("0:01:35", transport(device, "GetPositionInfo")["RelTime"])

        var last: TvPlaybackState? = null
        tv.disconnect({ last = it }, { errors += it })
        waitFor { last != null }
        assertEquals(emptyList<String>(), errors)
        assertEquals("STOPPED", transport(device, "GetTransportInfo")["CurrentTransportState"])
        assertEquals(movie.copy(positionMs = 95_000, autoplay = false), tv.state.value.returnToPhone)
    }

    private fun discover(tv: DlnaPlaybackViewModel): List<DlnaDevice> = runBlocking { tv.client.discover() }

    private fun findList(view: View): ListView? =
        view as? ListView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    /** Runs the main looper (the view-model's and picker's coroutines) until [done], for at most 30 s. */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** One AVTransport action sent straight to the TV; its output arguments by name. */
    private fun transport(device: DlnaDevice, action: String): Map<String, String> {
        val connection = URL(device.controlUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        connection.setRequestProperty("SOAPAction", "\"${device.serviceType}#$action\"")
        connection.outputStream.use {
            it.write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                "<u:$action xmlns:u=\"${device.serviceType}\"><InstanceID>0</InstanceID></u:$action></s:Body></s:Envelope>").toByteArray())
        }
        val xml = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return Regex("<(\\w+)>([^<]*)</\\1>").findAll(xml).associate { it.groupValues[1] to it.groupValues[2] }
    }
}
