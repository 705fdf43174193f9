/*
 * Background trial notifications: the subscription check the app schedules (unique periodic work
 * "subscription-reconcile", every 15 min on a network) runs under WorkManager's test driver, asks
 * the billing stand-in for the subscription and, for a trial that has ended, posts the notice whose
 * tap opens the home shell.
 */
package com.zalrevan.app.ui.trial

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalrevan.app.MainActivity
import com.zalrevan.app.data.CustomerApiGateway
import com.zalrevan.app.data.CustomerSessionStore
import com.zalrevan.app.settle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrialNoticeWorkerTest {
    @Test
    fun theScheduledCheckPostsTheEndedTrialNoticeThatOpensTheShell() {
        stubs.Standins.start()
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val session = runBlocking { CustomerApiGateway.login("bruno@zalrevan.example", "teste12345") }
        CustomerSessionStore(app).save(session)
        TrialNoticeWorker.schedule(app, runBlocking { CustomerApiGateway.subscription(session.token) })
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("subscription-reconcile").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        settle { notifications.allNotifications.isNotEmpty() }
        val notice = notifications.allNotifications.single()
        assertEquals("Seu teste terminou. Conheça nossos planos na TV Dark.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component?.className)
    }
}
