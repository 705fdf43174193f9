/*
 * Launches a player-like intent through SafeActivityLauncher and reads what the Robolectric shadow
 * records as started.
 */
package com.zalrevan.app.util

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.TransactionTooLargeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What a launch does with the player's episode queue when the intent would not fit a Binder call. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SafeActivityLauncherTest {
    private val queueExtras = listOf("extra_episode_urls", "extra_episode_titles", "extra_current_index")

    private fun playerIntent(source: Activity, episodes: Int) =
        Intent(source, Activity::class.java).apply {
            putExtra("extra_video_url", "https://cdn.example/e1.mp4")
            // Each URL is over 4 000 characters, so 200 of them come to more than 1.6 MB once
            // parcelled as UTF-16, past the 1 MB Binder buffer, while 5 stay small.
            putExtra("extra_episode_urls", Array(episodes) { "https://cdn.example/" + "x".repeat(4_000) + it })
            putExtra("extra_episode_titles", Array(episodes) { "Episódio $it" })
            putExtra("extra_current_index", 0)
        }

    @Test
    fun anOversizedQueueIsDroppedAndTheSingleItemStillStarts() {
        val source = Robolectric.buildActivity(Activity::class.java).setup().get()

        assertTrue(SafeActivityLauncher.launch(source, playerIntent(source, episodes = 5), "small", queueExtras))
        // A queue that fits passes through untouched: all five URLs arrive.
        assertEquals(5, shadowOf(source).nextStartedActivity.getStringArrayExtra("extra_episode_urls")!!.size)

        // The oversized launch still reports true; the single video URL stays while all three
        // queue extras are removed.
        assertTrue(SafeActivityLauncher.launch(source, playerIntent(source, episodes = 200), "big", queueExtras))
        val started = shadowOf(source).nextStartedActivity
        assertEquals("https://cdn.example/e1.mp4", started.getStringExtra("extra_video_url"))
        queueExtras.forEach { assertFalse(it, started.hasExtra(it)) }
    }

    @Test
    fun aStartThatThrowsIsRetriedWithoutTheQueueAndAMissingScreenReportsFalse() {
        val source = Robolectric.buildActivity(RejectsQueueActivity::class.java).setup().get()
        // Two episodes are small, but RejectsQueueActivity throws whenever the queue is attached,
        // so true here means the launcher retried without it.
        assertTrue(SafeActivityLauncher.launch(source, playerIntent(source, episodes = 2), "retry", queueExtras))
        assertFalse(shadowOf(source).nextStartedActivity.hasExtra("extra_episode_urls"))

        // With checkActivities on, the shadow application throws for a component it cannot
        // resolve, which is how the missing screen fails.
        shadowOf(source.application).checkActivities(true)
        val missing = Intent().setComponent(ComponentName(source, "com.zalrevan.app.Missing"))
        // Dropping the queue cannot help here, so the launch returns false and nothing is recorded
        // as started.
        assertFalse(SafeActivityLauncher.launch(source, missing, "missing"))
        assertNull(shadowOf(source).nextStartedActivity)
    }

    /** Stands for a Binder refusing the transaction while the queue is attached. */
    class RejectsQueueActivity : Activity() {
        override fun startActivity(intent: Intent) {
            // TransactionTooLargeException is a checked exception, so it travels as the cause of a
            // RuntimeException, and the retry has to react to that.
            if (intent.hasExtra("extra_episode_urls")) throw RuntimeException(TransactionTooLargeException())
            super.startActivity(intent)
        }
    }
}
