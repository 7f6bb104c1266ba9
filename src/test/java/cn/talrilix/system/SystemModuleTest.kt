/*
 * TalriLixSystem's jobs through the app's start, with the device and the user played by
 * Robolectric's shadows and WeChat by the installed stand-in.
 */
package cn.talrilix.system

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import cn.talrilix.android.AppHarness
import cn.talrilix.android.MainActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import host.InstalledWeChat
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * Runs TalriLixSystem's methods through AppHarness, with Robolectric's shadows giving the
 * permission, picker and WeChat answers that the test feeds back by hand. A method that starts an
 * activity for a result stays unsettled until the test finds the started request and delivers a
 * result for that request's intent. A reminder is checked in the AlarmManager shadow and then
 * fired by calling its receiver directly. Deep links arrive as an intent extra, either at launch
 * or through newIntent, and are either buffered for a later consume or sent as events to a
 * listener.
 */
@RunWith(RobolectricTestRunner::class)
class SystemModuleTest {
  /**
   * Builds the result the AndroidX permission contract reads: an int array of grant results under
   * the contract's extra key. There is one entry, for the one permission asked.
   */
  private fun permissionAnswer(granted: Boolean) = Intent().putExtra(
    "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
    intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED),
  )

  @Test
  fun notificationPermissionAnswersForGrantAndDenial() {
    val app = AppHarness()
    // Before any request has been made, the status is "undetermined".
    assertEquals("undetermined", app.call("TalriLixSystem.getNotificationPermissionStatus()").value)
    val denied = app.js.call("TalriLixSystem.requestNotificationPermission()")
    // The request is asynchronous, so the test waits until the prompt has been started for a
    // result before answering it.
    assertTrue(app.await { shadowOf(app.activity).peekNextStartedActivityForResult() != null })
    val request = shadowOf(app.activity).nextStartedActivityForResult
    // A RESULT_OK carrying a denied grant settles the call "denied". The status read that follows
    // is "denied" too, no longer "undetermined".
    shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, permissionAnswer(false))
    assertTrue(app.await { denied.settled })
    assertEquals("denied", denied.value)
    assertEquals("denied", app.call("TalriLixSystem.getNotificationPermissionStatus()").value)

    val granted = app.js.call("TalriLixSystem.requestNotificationPermission()")
    assertTrue(app.await { shadowOf(app.activity).peekNextStartedActivityForResult() != null })
    // The permission is granted in the application shadow as well as in the result, so both
    // sources agree that it is granted.
    shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, permissionAnswer(true))
    assertTrue(app.await { granted.settled })
    assertEquals("granted", granted.value)
    // Once granted, no prompt is shown.
    assertEquals("granted", app.call("TalriLixSystem.requestNotificationPermission()").value)
    assertNull(shadowOf(app.activity).nextStartedActivityForResult)
  }

  @Test
  fun dailyReminderIsScheduledFiresAndIsCancelled() {
    val app = AppHarness()
    shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // With the permission granted, syncing the reminder on for hour 8 returns "granted". single()
    // checks that exactly one alarm is scheduled.
    assertEquals("granted", app.call("""TalriLixSystem.syncDailyReminder(true, 8, "Journal", "Time to write")""").value)
    val alarms = shadowOf(app.application.getSystemService(AlarmManager::class.java))
    val alarm = alarms.scheduledAlarms.single()
    // The alarm repeats daily at 08:00 local time. Because the trigger lies in the future, it
    // falls on the next day whenever 08:00 has already passed today.
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
    val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
    assertEquals(8, at.get(Calendar.HOUR_OF_DAY))
    assertEquals(0, at.get(Calendar.MINUTE))
    assertTrue(alarm.triggerAtTime > System.currentTimeMillis())

    // The alarm fires: its broadcast reaches the receiver, which posts the notification.
    val fired = shadowOf(alarm.operation).savedIntent
    // The receiver gets the intent saved in the alarm's PendingIntent, as the system would deliver
    // it when the alarm goes off.
    DailyReminderReceiver().onReceive(app.application, fired)
    val notification = shadowOf(app.application.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("Journal", shadowOf(notification).contentTitle)
    assertEquals("Time to write", shadowOf(notification).contentText)
    // The notification's tap intent targets MainActivity.
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)

    // Syncing off with the same hour, title and text removes the scheduled alarm.
    app.call("""TalriLixSystem.syncDailyReminder(false, 8, "Journal", "Time to write")""")
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun deepLinkIsBufferedUntilConsumedOrDeliveredToAListener() {
    // The launch path carries surrounding spaces, and consume returns it trimmed.
    val launch = Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java)
      .putExtra("cn.talrilix.system.DEEP_LINK_PATH", "  /journal ")
    val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    // This test builds its own activity rather than using AppHarness. It therefore reaches the
    // runtime through the application and calls the module function with a fresh JsPromise.
    val js = host.JavaScriptRuntime.of(controller.get().application)
    fun consume() = host.JsPromise().also { js.appContext.callFunction("TalriLixSystem", "consumePendingNotificationDeepLink", emptyList(), it) }.value
    // The first consume returns the buffered path and the second returns null, so consuming
    // empties the buffer.
    assertEquals("/journal", consume())
    assertNull(consume())

    val app = AppHarness()
    app.call("""TalriLixSystem.addListener("onNotificationDeepLink")""")
    // With a listener added, each new intent's path goes out as an event. The path without a
    // leading slash produces no event and is not buffered either, so the consume below returns
    // null.
    app.controller.newIntent(Intent().putExtra("cn.talrilix.system.DEEP_LINK_PATH", "/today"))
    app.controller.newIntent(Intent().putExtra("cn.talrilix.system.DEEP_LINK_PATH", "no-slash"))
    assertEquals(listOf("""event TalriLixSystem.onNotificationDeepLink {"path":"/today"}"""), app.events("onNotificationDeepLink"))
    assertNull(app.call("TalriLixSystem.consumePendingNotificationDeepLink()").value)

    // A path that came while nobody listened reaches the first listener.
    app.call("""TalriLixSystem.removeListener("onNotificationDeepLink")""")
    // After removeListener, this path is buffered. The next addListener delivers it, so it is the
    // last event seen.
    app.controller.newIntent(Intent().putExtra("cn.talrilix.system.DEEP_LINK_PATH", "/later"))
    app.call("""TalriLixSystem.addListener("onNotificationDeepLink")""")
    assertEquals("""event TalriLixSystem.onNotificationDeepLink {"path":"/later"}""", app.events("onNotificationDeepLink").last())
  }

  @Test
  fun clipboardAndDeviceEnvironment() {
    val app = AppHarness()
    // An empty clipboard reads as the empty string, not null.
    assertEquals("", app.call("TalriLixSystem.getClipboardString()").value)
    app.call("""TalriLixSystem.setClipboardString("copied text")""")
    assertEquals("copied text", app.call("TalriLixSystem.getClipboardString()").value)

    ShadowBuild.setManufacturer("Google")
    ShadowBuild.setModel("Pixel 7")
    // The manufacturer is joined to the model, so "Google" and "Pixel 7" give "Google Pixel 7". It
    // is not repeated when the model already begins with it, as "Xiaomi 13" does.
    assertEquals("Google Pixel 7", (app.call("TalriLixSystem.getDeviceEnvironment()").value as Map<*, *>)["deviceModel"])
    ShadowBuild.setManufacturer("Xiaomi")
    ShadowBuild.setModel("Xiaomi 13")
    assertEquals("Xiaomi 13", (app.call("TalriLixSystem.getDeviceEnvironment()").value as Map<*, *>)["deviceModel"])
  }

  @Test
  fun weChatSignInNeedsWeChat() {
    val app = AppHarness()
    // Without InstalledWeChat installed, the check answers false and sign-in rejects with
    // ERR_WECHAT_NOT_INSTALLED.
    assertEquals(false, app.call("""TalriLixSystem.isWeChatInstalled("wx-none", "")""").value)
    assertEquals("ERR_WECHAT_NOT_INSTALLED", app.call("""TalriLixSystem.presentWeChatSignIn("wx-none", "", "s1")""").code)
  }

  @Test
  fun weChatSignInResolvesTheReplyOrACancel() {
    val app = AppHarness()
    // After InstalledWeChat.install, the check for the same kind of call answers true.
    InstalledWeChat.install(app.application)
    assertEquals(true, app.call("""TalriLixSystem.isWeChatInstalled("wx-present", "")""").value)

    // Each sign-in waits until it has started an activity through the application. That way the
    // reply built next belongs to a sign-in that is really pending.
    fun signIn(state: String) = app.js.call("""TalriLixSystem.presentWeChatSignIn("wx-present", "", "$state")""").also {
      assertTrue(app.await { shadowOf(app.application).peekNextStartedActivity() != null })
    }
    val signIn = signIn("state-1")
    val reply = InstalledWeChat.replyToSignIn(app.application, BaseResp.ErrCode.ERR_OK, "auth-code")!!
    // Creating WeChatCallbackActivity with the reply delivers it. An ERR_OK reply resolves with
    // the auth code and the state passed to this sign-in.
    Robolectric.buildActivity(WeChatCallbackActivity::class.java, reply).create()
    assertTrue(app.await { signIn.settled })
    assertEquals(mapOf("code" to "auth-code", "state" to "state-1"), signIn.value)

    val cancelled = signIn("state-2")
    val cancel = InstalledWeChat.replyToSignIn(app.application, BaseResp.ErrCode.ERR_USER_CANCEL, null)!!
    // A user-cancel reply resolves null with no error code.
    Robolectric.buildActivity(WeChatCallbackActivity::class.java, cancel).create()
    assertTrue(app.await { cancelled.settled })
    assertNull(cancelled.code)
    assertNull(cancelled.value)

    // Coming back to the app without a reply resolves null.
    val abandoned = signIn("state-3")
    // Pausing and resuming with no reply at all settles the pending sign-in the same way, null
    // with no code.
    app.controller.pause()
    app.controller.resume()
    assertTrue(app.await { abandoned.settled })
    assertNull(abandoned.code)
    assertNull(abandoned.value)
  }

  @Test
  fun pickedPhotoIsCompressedOrCancelled() {
    val app = AppHarness()
    val picked = File(app.application.cacheDir, "picked.png")
    // The picked file is a 2000×1000 PNG written to the cache directory.
    picked.outputStream().use { Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    // limit is pasted into the script, so "null" passes no limit. Each pick waits for the picker
    // to be started before answering it.
    fun pick(limit: String) = app.js.call("TalriLixSystem.pickCompressedPhoto($limit)").also {
      assertTrue(app.await { shadowOf(app.activity).peekNextStartedActivityForResult() != null })
    }
    val photo = pick("800")
    val picker = shadowOf(app.activity).nextStartedActivityForResult
    // The picker asks for any image type.
    assertEquals("image/*", picker.intent.type)
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    assertTrue(app.await { photo.settled })
    val result = photo.value as Map<*, *>
    // A limit of 800 scales the longer side down to 800 and keeps the 2:1 ratio, so 2000×1000
    // becomes 800×400. The returned uri points at a non-empty written file.
    assertEquals(800, result["width"])
    assertEquals(400, result["height"])
    assertTrue(File(Uri.parse(result["uri"] as String).path!!).length() > 0)

    val small = pick("4000")
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    assertTrue(app.await { small.settled })
    // A limit of 4000 is above the image's size, so the width stays 2000 and the image is not
    // enlarged.
    assertEquals(2000, (small.value as Map<*, *>)["width"])

    val cancelled = pick("null")
    // Cancelling the picker resolves null.
    shadowOf(app.activity).receiveResult(shadowOf(app.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertTrue(app.await { cancelled.settled })
    assertNull(cancelled.value)
  }
}
