/*
 * Stand-in for React Native's ReactActivity: an activity that hands
 * its lifecycle to a ReactActivityDelegate and falls back to the default back handling when
 * JavaScript does not take a back press.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class ReactActivity : Activity() {
  /** Made once, on first use, from the subclass's createReactActivityDelegate. */
  private val delegate: ReactActivityDelegate by lazy { createReactActivityDelegate() }

  open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    delegate.onResume()
  }

  override fun onPause() {
    super.onPause()
    delegate.onPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    delegate.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    delegate.onNewIntent(intent)
  }

  @Deprecated("Deprecated in Android")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    delegate.onActivityResult(requestCode, resultCode, data)
  }

  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    if (!delegate.onBackPressed()) invokeDefaultOnBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
