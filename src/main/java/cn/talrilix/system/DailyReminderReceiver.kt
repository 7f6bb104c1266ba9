/*
 * Schedules the daily reminder and posts it. syncSchedule sets a repeating alarm at the given hour
 * whose broadcast carries the title and body, or cancels it; when the alarm fires, onReceive posts
 * the notification, and tapping it opens the app. permissionStatus tells JavaScript whether
 * notifications may be posted, and stays "undetermined" until the app has asked.
 */
package cn.talrilix.system

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.util.Calendar

class DailyReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Daily reminder", NotificationManager.IMPORTANCE_DEFAULT)
    )
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val contentIntent = launch?.let {
      PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
    val notification = android.app.Notification.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
      .setContentText(intent.getStringExtra(EXTRA_BODY))
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .build()
    manager.notify(NOTIFICATION_ID, notification)
  }

  companion object {
    private const val CHANNEL_ID = "daily_reminder"
    private const val NOTIFICATION_ID = 1001
    private const val EXTRA_TITLE = "cn.talrilix.system.REMINDER_TITLE"
    private const val EXTRA_BODY = "cn.talrilix.system.REMINDER_BODY"
    private const val PREFS = "TalriLixSystem.reminder"
    private const val KEY_REQUESTED = "notificationPermissionRequested"

    /** "granted", "denied", or "undetermined" while the app has never asked. */
    fun permissionStatus(context: Context): String {
      val manager = context.getSystemService(NotificationManager::class.java)
      if (Build.VERSION.SDK_INT < 33) {
        // No runtime permission below API 33; only the user's switch in settings counts.
        return if (manager?.areNotificationsEnabled() != false) "granted" else "denied"
      }
      return when {
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
          PackageManager.PERMISSION_GRANTED -> "granted"
        prefs(context).getBoolean(KEY_REQUESTED, false) -> "denied"
        else -> "undetermined"
      }
    }

    fun markPermissionRequested(context: Context) {
      prefs(context).edit().putBoolean(KEY_REQUESTED, true).apply()
    }

    /** Schedules the reminder daily at [hour]:00, or cancels it; answers the permission status. */
    fun syncSchedule(context: Context, enabled: Boolean, hour: Int, title: String, body: String): String {
      val alarms = context.getSystemService(AlarmManager::class.java) ?: return permissionStatus(context)
      val intent = Intent(context, DailyReminderReceiver::class.java)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_BODY, body)
      val pending = PendingIntent.getBroadcast(
        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      if (enabled) {
        val next = Calendar.getInstance().apply {
          set(Calendar.HOUR_OF_DAY, hour)
          set(Calendar.MINUTE, 0)
          set(Calendar.SECOND, 0)
          set(Calendar.MILLISECOND, 0)
          // An hour already past today starts tomorrow.
          if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_MONTH, 1)
        }
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, next.timeInMillis, AlarmManager.INTERVAL_DAY, pending)
      } else {
        alarms.cancel(pending)
      }
      return permissionStatus(context)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  }
}
