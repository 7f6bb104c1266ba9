/*
 * Stand-in for React Native's ReactActivityDelegate. It reaches the app's React host through the
 * application, which must be a ReactApplication, and hands it the activity's lifecycle.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  /** The activity this delegate serves. */
  val activity: Activity,
  /** The JavaScript component the activity shows. */
  val mainComponentName: String?,
) {
  open val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.onHostCreate(activity)

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onNewIntent(intent: Intent) = reactHost.onNewIntent(intent)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)

  /** True when JavaScript took the back press. */
  open fun onBackPressed(): Boolean = reactHost.onBackPressed()
}
