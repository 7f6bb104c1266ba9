/*
 * Exposes device features to JavaScript as an Expo module: notification permission and daily
 * reminder scheduling through DailyReminderReceiver, notification deep links, clipboard access,
 * device details, WeChat sign-in through WeChatAuthCoordinator, and compressed photo picking. Deep
 * link paths are read from launch and new intents, then either emitted as an event or buffered
 * until a listener subscribes or JavaScript consumes them. A photo pick stores one pending
 * request, starts the picker with startActivityForResult, and completes in OnActivityResult, with
 * compression on a background thread. All of this shared state is read and written only under
 * lock.
 */
package cn.talrilix.system

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import cn.talrilix.duplexaudio.AudioPermissionContract
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

class TalriLixSystemModule : Module() {
  /**
   * Assigned in RegisterActivityContracts; while it is null, permission requests resolve with the
   * current status and show no prompt.
   */
  private var permissionLauncher: AppContextActivityResultLauncher<String, Boolean>? = null
  private var hasDeepLinkObserver = false
  /**
   * Holds only the latest undelivered path, so a newer intent overwrites an older one.
   */
  private var pendingDeepLinkPath: String? = null
  /**
   * The requested max long edge and the promise of the one in-flight pick; while it is non-null,
   * further picks are refused.
   */
  private var pendingPhotoRequest: Pair<Int, Promise>? = null
  private val lock = Any()

  /**
   * A single thread, so compressions run one at a time and off the main thread.
   */
  private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  override fun definition() = ModuleDefinition {
    Name("TalriLixSystem")
    Events("onNotificationDeepLink")

    RegisterActivityContracts {
      permissionLauncher = registerForActivityResult(AudioPermissionContract())
    }

    OnCreate {
      inspectIntentForDeepLink(appContext.currentActivity?.intent)
    }

    OnActivityEntersForeground {
      WeChatAuthCoordinator.onHostResumed()
      // Checked again on foreground; because the extra is removed once read, the same intent never
      // yields the path twice.
      inspectIntentForDeepLink(appContext.currentActivity?.intent)
    }

    OnActivityEntersBackground {
      WeChatAuthCoordinator.onHostPaused()
    }

    OnNewIntent { intent ->
      inspectIntentForDeepLink(intent)
    }

    OnStartObserving("onNotificationDeepLink") {
      // Setting the flag and taking the buffer under one lock means a concurrently arriving path
      // is either buffered first and taken here, or sees the flag and is sent directly.
      val nextPath = synchronized(lock) {
        hasDeepLinkObserver = true
        val pending = pendingDeepLinkPath
        pendingDeepLinkPath = null
        pending
      }
      if (nextPath != null) {
        sendEvent("onNotificationDeepLink", mapOf("path" to nextPath))
      }
    }

    OnStopObserving("onNotificationDeepLink") {
      synchronized(lock) {
        hasDeepLinkObserver = false
      }
    }

    OnDestroy {
      WeChatAuthCoordinator.cancelPendingOnDestroy()
      synchronized(lock) {
        hasDeepLinkObserver = false
        // Resolves with null so a JavaScript caller waiting on a pick does not hang.
        pendingPhotoRequest?.second?.resolve(null)
        pendingPhotoRequest = null
      }
      ioExecutor.shutdownNow()
    }

    AsyncFunction("requestNotificationPermission") { promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.resolve("undetermined")
        return@AsyncFunction
      }

      val status = DailyReminderReceiver.permissionStatus(context)
      // Below API 33 notifications need no runtime permission, so the stored status is returned
      // without a prompt.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || status == "granted") {
        promise.resolve(status)
        return@AsyncFunction
      }

      val launcher = permissionLauncher
      if (launcher == null) {
        promise.resolve(status)
        return@AsyncFunction
      }

      if (appContext.currentActivity == null) {
        promise.resolve(status)
        return@AsyncFunction
      }

      DailyReminderReceiver.markPermissionRequested(context)
      appContext.mainQueue.launch {
        // Suspends until the user answers; a thrown error counts as not granted and yields
        // "denied", while a grant re-reads the status.
        val granted = runCatching {
          launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }.getOrDefault(false)
        promise.resolve(if (granted) DailyReminderReceiver.permissionStatus(context) else "denied")
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getNotificationPermissionStatus") {
      val context = appContext.reactContext ?: return@AsyncFunction "undetermined"
      DailyReminderReceiver.permissionStatus(context)
    }

    AsyncFunction("syncDailyReminder") {
      enabled: Boolean,
      hour: Int,
      title: String,
      body: String ->
      val context = appContext.reactContext ?: return@AsyncFunction "undetermined"
      DailyReminderReceiver.syncSchedule(context, enabled, hour, title, body)
    }

    Function("consumePendingNotificationDeepLink") {
      synchronized(lock) {
        // Returns and clears in one step, so each path reaches at most one caller.
        pendingDeepLinkPath.also { pendingDeepLinkPath = null }
      }
    }

    AsyncFunction("setClipboardString") { text: String ->
      val context = appContext.reactContext ?: return@AsyncFunction
      val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return@AsyncFunction
      clipboard.setPrimaryClip(ClipData.newPlainText("TalriLix", text))
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getClipboardString") {
      val context = appContext.reactContext ?: return@AsyncFunction ""
      val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return@AsyncFunction ""
      val clip = clipboard.primaryClip
      return@AsyncFunction if (clip == null || clip.itemCount == 0) {
        ""
      } else {
        // coerceToText also turns non-text items, such as a URI, into text.
        clip.getItemAt(0)?.coerceToText(context)?.toString() ?: ""
      }
    }.runOnQueue(Queues.MAIN)

    Function("getDeviceEnvironment") {
      val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
      val model = Build.MODEL?.trim().orEmpty()
      // Prefix the manufacturer unless the model name already starts with it
      val deviceModel =
        when {
          // An empty manufacturer also matches here; with "Xiaomi" and "Xiaomi 13" the result is
          // "Xiaomi 13", with "Google" and "Pixel 7" it is "Google Pixel 7", and when both are
          // empty it is "Android".
          model.startsWith(manufacturer, ignoreCase = true) -> model
          else -> "$manufacturer $model".trim()
        }.ifEmpty { "Android" }

      mapOf(
        "deviceModel" to deviceModel,
        "osVersion" to "Android ${Build.VERSION.RELEASE.orEmpty()}".trim(),
      )
    }

    // The second argument is accepted but ignored.
    Function("isWeChatInstalled") { appId: String, _: String ->
      WeChatAuthCoordinator.isWeChatInstalled(appContext.reactContext, appId)
    }

    AsyncFunction("presentWeChatSignIn") {
      appId: String,
      _: String,
      state: String,
      promise: Promise ->
      WeChatAuthCoordinator.presentSignIn(appContext.reactContext, appId, state, promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("pickCompressedPhoto") { maxLongEdge: Int?, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null || activity.isFinishing || activity.isDestroyed) {
        promise.resolve(null)
        return@AsyncFunction
      }

      synchronized(lock) {
        // A second call while one is pending resolves with null and leaves the first one in place.
        if (pendingPhotoRequest != null) {
          promise.resolve(null)
          return@AsyncFunction
        }
        // Defaults to 1600 when JavaScript passes no limit.
        pendingPhotoRequest = (maxLongEdge ?: 1600) to promise
      }

      val intent = buildPhotoPickerIntent()
      val started =
        try {
          @Suppress("DEPRECATION")
          activity.startActivityForResult(intent, REQ_PICK_PHOTO)
          true
        } catch (e: Throwable) {
          false
        }

      // Clears the slot when no picker could start, so later picks are not blocked.
      if (!started) {
        synchronized(lock) {
          pendingPhotoRequest = null
        }
        promise.resolve(null)
      }
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, payload ->
      val requestCode = payload.requestCode
      // Results for other request codes belong to other callers and are ignored.
      if (requestCode != REQ_PICK_PHOTO) return@OnActivityResult

      // Take-and-clear ensures each pending promise is resolved exactly once.
      val pending: Pair<Int, Promise>? = synchronized(lock) {
        val p = pendingPhotoRequest
        pendingPhotoRequest = null
        p
      }
      if (pending == null) return@OnActivityResult

      val maxEdge = pending.first
      val promise = pending.second

      val uri = payload.data?.data
      val context = appContext.reactContext
      // Cancellation, a missing URI or a missing context all resolve with null.
      if (payload.resultCode != Activity.RESULT_OK || uri == null || context == null) {
        promise.resolve(null)
        return@OnActivityResult
      }

      ioExecutor.execute {
        val out =
          runCatching {
            PhotoCompressor.compressFromUri(context, uri, maxEdge)
          }.getOrNull()
        promise.resolve(out)
      }
    }
  }

  private fun buildPhotoPickerIntent(): Intent {
    // Uses the API 33 image picker action only if some activity resolves it; otherwise it falls
    // back to GET_CONTENT with CATEGORY_OPENABLE, which asks for URIs that can be opened as
    // streams.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val pickImages = Intent(MediaStore.ACTION_PICK_IMAGES).apply {
        type = "image/*"
      }

      val context = appContext.reactContext
      val resolved = context?.packageManager?.let { pickImages.resolveActivity(it) }
      if (resolved != null) return pickImages
    }

    return Intent(Intent.ACTION_GET_CONTENT).apply {
      type = "image/*"
      addCategory(Intent.CATEGORY_OPENABLE)
    }
  }

  private fun inspectIntentForDeepLink(intent: Intent?) {
    val path = intent?.getStringExtra("cn.talrilix.system.DEEP_LINK_PATH")?.trim().orEmpty()
    // The path is trimmed and must start with "/": "  /journal " becomes "/journal" and is
    // accepted, while "journal" is ignored.
    if (path.isEmpty() || !path.startsWith("/")) return

    // Stripping the extra stops the same intent from being delivered again on the next foreground
    // check.
    intent?.removeExtra("cn.talrilix.system.DEEP_LINK_PATH")

    // Deliver immediately when JS listens, otherwise keep it until observed or consumed
    val shouldDeliverNow = synchronized(lock) {
      if (hasDeepLinkObserver) {
        true
      } else {
        pendingDeepLinkPath = path
        false
      }
    }

    if (shouldDeliverNow) {
      // The event is sent outside the lock, after the decision is made.
      sendEvent("onNotificationDeepLink", mapOf("path" to path))
    }
  }

  private companion object {
    /**
     * Used to match the picker result in OnActivityResult.
     */
    const val REQ_PICK_PHOTO = 41031
  }
}
