/*
 * Shows the ongoing media notification for the page that plays in the background. GalrefenApp
 * sends MEDIA_PLAY, which promotes the service to the foreground, and MEDIA_PAUSE, which detaches
 * the notification but keeps it. The notification's own play/pause and stop actions come back here
 * as MEDIA_TOGGLE and MEDIA_STOP and are passed on to GalrefenApp.
 */
package com.galrefen.browser.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder
import com.galrefen.browser.GalrefenApp

class GalrefenMediaService : Service() {
    private var title = ""
    private var host = ""
    private var foreground = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Media playback", NotificationManager.IMPORTANCE_LOW)
        )
        when (intent?.action) {
            "com.galrefen.browser.MEDIA_PLAY" -> {
                title = intent.getStringExtra("title").orEmpty()
                host = intent.getStringExtra("host").orEmpty()
                val notification = buildNotification(intent.getBooleanExtra("playing", true))
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
                foreground = true
            }
            "com.galrefen.browser.MEDIA_PAUSE" -> {
                title = intent.getStringExtra("title").orEmpty()
                host = intent.getStringExtra("host").orEmpty()
                if (foreground) {
                    stopForeground(STOP_FOREGROUND_DETACH)
                    foreground = false
                }
                manager.notify(NOTIFICATION_ID, buildNotification(intent.getBooleanExtra("playing", false)))
            }
            "com.galrefen.browser.MEDIA_TOGGLE" -> {
                val play = intent.getBooleanExtra("play", false)
                GalrefenApp.instance.toggleMediaFromService(play)
                manager.notify(NOTIFICATION_ID, buildNotification(play))
            }
            "com.galrefen.browser.MEDIA_STOP" -> {
                GalrefenApp.instance.stopMediaService()
                stopForeground(STOP_FOREGROUND_REMOVE)
                foreground = false
                manager.cancel(NOTIFICATION_ID)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /** The toggle action asks for the opposite of [playing]. */
    private fun buildNotification(playing: Boolean): Notification {
        val toggle = Intent(this, GalrefenMediaService::class.java)
            .setAction("com.galrefen.browser.MEDIA_TOGGLE")
            .putExtra("play", !playing)
        val stop = Intent(this, GalrefenMediaService::class.java).setAction("com.galrefen.browser.MEDIA_STOP")
        // UPDATE_CURRENT so the toggle's "play" extra follows the current state.
        val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val toggleIcon = if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(host)
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, toggleIcon),
                    if (playing) "Pause" else "Play",
                    PendingIntent.getService(this, 0, toggle, piFlags),
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
                    "Stop",
                    PendingIntent.getService(this, 1, stop, piFlags),
                ).build()
            )
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "galrefen_media"
        private const val NOTIFICATION_ID = 1
    }
}
