/*
 * Stand-in for React Native's ReactHost. It creates the native modules of its packages when the
 * first activity starts it, and hands them the activity's lifecycle, new intents and results, as
 * the real host does for its React context. No JavaScript runs here: host.JavaScriptRuntime calls
 * the modules instead.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent

open class ReactHost(
  /** The application context the host was built with. */
  val context: Context,
  private val packages: List<ReactPackage>,
) {
  /** What a native module hears of the host: the activity lifecycle, intents and results. */
  interface Listener {
    fun onHostResume(activity: Activity) {}
    fun onHostPause(activity: Activity) {}
    fun onHostDestroy(activity: Activity) {}
    fun onNewIntent(intent: Intent) {}
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    /** The host is torn down. */
    fun onDestroy() {}
  }

  /** The activity the host runs in; null before the first start and after that activity ends. */
  var currentActivity: Activity? = null
    private set

  /** The packages' native modules, made on the first start and dropped by destroy. */
  var nativeModules: List<Any> = emptyList()
    private set

  private val listeners get() = nativeModules.filterIsInstance<Listener>()

  fun onHostCreate(activity: Activity) {
    currentActivity = activity
    if (nativeModules.isEmpty()) nativeModules = packages.flatMap { it.createNativeModules(this) }
  }

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    listeners.forEach { it.onHostResume(activity) }
  }

  fun onHostPause(activity: Activity) = listeners.forEach { it.onHostPause(activity) }

  fun onHostDestroy(activity: Activity) {
    listeners.forEach { it.onHostDestroy(activity) }
    if (currentActivity === activity) currentActivity = null
  }

  fun onNewIntent(intent: Intent) = listeners.forEach { it.onNewIntent(intent) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  /** JavaScript registers no back handler here, so the activity's default handling runs. */
  fun onBackPressed(): Boolean = false

  fun destroy() {
    listeners.forEach { it.onDestroy() }
    nativeModules = emptyList()
  }
}
