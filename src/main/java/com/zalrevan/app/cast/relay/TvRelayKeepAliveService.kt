/*
 * Keeps the phone serving a TV through the local relay while the player is in the background or
 * the screen is off: a foreground service of type connectedDevice (notification 4107 on channel
 * "tv_relay") that holds a partial wake lock and a Wi-Fi lock. acquire hands out leases: the first
 * open lease starts the service, and closing the last one stops it. Tapping the notification opens
 * the player controls remembered by TvPlaybackSessions.
 */
package com.zalrevan.app.cast.relay

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zalrevan.app.R
import com.zalrevan.app.cast.TvPlaybackSessions
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

class TvRelayKeepAliveService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Goes to the foreground before anything else, as Android requires of a service started with
     * startForegroundService, then stops at once if every lease was closed meanwhile.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL, "Transmissão para a TV", NotificationManager.IMPORTANCE_LOW))
        }
        val open = TvPlaybackSessions.controlsIntent()?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Transmitindo para a TV")
            .setContentText("Mantenha o celular no mesmo Wi-Fi da TV durante o vídeo.")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
        )
        synchronized(leaseLock) {
            running = this
            if (leases == 0) {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalrevan:tv-relay")
                ?.apply { setReferenceCounted(false); acquire() }
        }
        if (wifiLock == null) {
            @Suppress("DEPRECATION")
            wifiLock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zalrevan:tv-relay")
                ?.apply { setReferenceCounted(false); acquire() }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        synchronized(leaseLock) { if (running === this) running = null }
        wakeLock?.takeIf { it.isHeld }?.release()
        wifiLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "tv_relay"
        private const val NOTIFICATION_ID = 4107
        private val leaseLock = Any()
        private var leases = 0
        private var running: TvRelayKeepAliveService? = null

        /**
         * Opens a lease; close it when the relay closes (a second close does nothing). Throws
         * TvRelayKeepAliveException when Android refuses to start the service, for example from
         * the background on Android 12 and later.
         */
        fun acquire(context: Context): Closeable {
            val app = context.applicationContext
            synchronized(leaseLock) {
                if (leases == 0) {
                    try {
                        ContextCompat.startForegroundService(app, Intent(app, TvRelayKeepAliveService::class.java))
                    } catch (error: Exception) {
                        throw TvRelayKeepAliveException("O Android não permitiu manter a transmissão em segundo plano.")
                    }
                }
                leases += 1
            }
            val closed = AtomicBoolean(false)
            return Closeable {
                if (closed.compareAndSet(false, true)) {
                    synchronized(leaseLock) {
                        leases -= 1
                        if (leases == 0) running?.stopSelf()
                    }
                }
            }
        }
    }
}
