/*
 * Foreground service that keeps a recording alive in the background, with one ongoing notification:
 * title and text as JavaScript sets them, sub-text the latest note of updateForegroundNotice.
 */
package com.welvitec.camera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Started and stopped only through the companion's start and stop; the companion setters update
 * the notification of the instance that is running.
 */
class PpRecordService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Lets refresh re-post the notification while the service runs; onDestroy clears it.
    running = this
    // Channels exist only from Android O; creating an existing channel id again does not add a
    // second one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(NotificationChannel(CHANNEL_ID, DEFAULT_TITLE, NotificationManager.IMPORTANCE_LOW))
    }
    // Must follow startForegroundService promptly, or the system stops the app; it shows the
    // current title, text and note.
    startForeground(NOTIFICATION_ID, buildNotification(this))
    // If the process is killed, the system does not recreate the service.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    running = null
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "pp_record"
    /**
     * The same id in startForeground and refresh, so each update replaces the one notification.
     */
    private const val NOTIFICATION_ID = 4101
    private const val DEFAULT_TITLE = "正在录像"

    @Volatile
    private var running: PpRecordService? = null

    @Volatile
    private var title = DEFAULT_TITLE

    @Volatile
    private var description = ""

    @Volatile
    private var note = ""

    fun start(context: Context) {
      val intent = Intent(context, PpRecordService::class.java)
      // The O-and-later path pairs with the startForeground call in onStartCommand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    }

    fun stop(context: Context) {
      // Stopping leads to onDestroy, which clears running; setters called later only store their
      // values.
      context.stopService(Intent(context, PpRecordService::class.java))
    }

    fun setNotice(title: String, text: String) {
      this.title = title
      description = text
      refresh()
    }

    fun setTitle(title: String?) {
      // Null resets the title to the default.
      this.title = title ?: DEFAULT_TITLE
      refresh()
    }

    fun setDescription(description: String?) {
      this.description = description ?: ""
      refresh()
    }

    fun updateForegroundNotice(note: String) {
      this.note = note
      Log.i("PpRecordService", "notice $note")
      refresh()
    }

    private fun refresh() {
      // With no running service, the values are only stored and show at the next start.
      val service = running ?: return
      (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification(service))
    }

    private fun buildNotification(context: Context): Notification {
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(context, CHANNEL_ID)
      } else {
        // Builders before O take no channel.
        @Suppress("DEPRECATION") Notification.Builder(context)
      }
      return builder.setSmallIcon(android.R.drawable.presence_video_online).setContentTitle(title).setContentText(description)
        .setSubText(note).setOngoing(true).build()
    }
  }
}
