/*
 * Waiting helpers of the tests that run against the stand-ins: the app's calls run on
 * Dispatchers.IO, so the main looper is idled 100 ms at a time until the condition holds
 * (15 s of real time at most); views lists a view tree in layout order; assertPlays waits for a
 * player to play; mp3Decoder is the host's decoder for the stand-ins' live audio.
 */
package com.zalrevan.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

fun settle(until: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!until() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * Forgets what earlier tests in this JVM left in process-wide state: NavigationGate's windows
 * (measured on the clock every test restarts, so an old window could refuse this test's
 * navigation) and lifecycle's AndroidViewModelFactory singleton (it keeps the first test's
 * Application, so a view model such as HomeViewModel would read that test's preferences).
 */
fun forgetEarlierTests() {
    (com.zalrevan.app.util.NavigationGate::class.java.getDeclaredField("gates").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

/**
 * The card showing title at position of the home rail named rail, under root (the home's view):
 * the rails, then that rail, are scrolled until both are laid out; waits as settle does.
 */
fun homeCard(root: View, rail: String, title: String, position: Int = 0): View {
    val holder = { view: View -> generateSequence(view) { it.parent as? View }.first { it.parent is androidx.recyclerview.widget.RecyclerView } }
    val sections = root.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvSections)
    val idle = { shadowOf(Looper.getMainLooper()).idle() }
    val row = { views(root).firstOrNull { it.id == R.id.tvCategoryTitle && (it as android.widget.TextView).text == rail }?.let(holder) }
    val card = { row()?.let { r -> views(r).firstOrNull { it.id == R.id.tvTitle && (it as android.widget.TextView).text == title } }?.let(holder) }
    settle {
        (0 until (sections.adapter?.itemCount ?: 0)).any { index ->
            sections.scrollToPosition(index)
            idle()
            row()?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvContents)?.scrollToPosition(position)
            idle()
            card() != null
        }
    }
    return checkNotNull(card()) { "no card $title in $rail: " + views(root).filterIsInstance<android.widget.TextView>().map { it.text } }
}

/** Starts the stand-ins, signs the app's provider line in as Ana's (ana501) and forgets earlier tests' state. */
fun signInProviderLine() {
    stubs.Standins.start()
    mp3Decoder()
    com.zalrevan.app.data.ApiClient.username = "ana501"
    com.zalrevan.app.data.ApiClient.password = "linha501"
    forgetEarlierTests()
}

/**
 * Gives the host an MP3 decoder, as a device has one (Robolectric has none): the stand-ins' live
 * streams carry silent MPEG-2.5 Layer III frames (12 kHz mono), each decoded to 576 silent samples.
 */
fun mp3Decoder() {
    val name = "c2.android.mp3.decoder"
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
        .newBuilder().setMediaFormat(android.media.MediaFormat.createAudioFormat("audio/mpeg", 12_000, 1)).build()).build())
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4_096, 1_152) { frame, out -> if (frame.hasRemaining()) out.put(ByteArray(1_152)) })
}

/** Waits as settle does until player plays (STATE_READY and playing), then checks it showed no error. */
fun assertPlays(player: androidx.media3.common.Player) {
    var played = player.isPlaying
    val listener = object : androidx.media3.common.Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) { played = played || isPlaying }
    }
    player.addListener(listener)
    settle { played || player.playerError != null }
    player.removeListener(listener)
    org.junit.Assert.assertNull(player.playerError)
    org.junit.Assert.assertTrue("never played", played)
}
