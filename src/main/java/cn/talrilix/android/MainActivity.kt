/*
 * Hosts the React Native app in a single activity. It names the JavaScript entry component "main"
 * and wraps its delegate in ReactActivityDelegateWrapper. It also sends the task to the background
 * on back press on older Android versions instead of finishing it.
 */
package cn.talrilix.android

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript.
   */
  fun getMainComponentName(): String = "main"

  /**
   * Returns the React activity delegate, wrapped by [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(this, getMainComponentName()) {})

  override fun invokeDefaultOnBackPressed() {
      // On API 30 and below, move the task to the back instead of finishing it.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // moveTaskToBack returns false when the task could not be moved, and only then does the
          // default back handling run.
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
      } else {
          super.invokeDefaultOnBackPressed()
      }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme before onCreate; the saved state is not passed on.
    setTheme(R.style.AppTheme)
    super.onCreate(null)
  }
}
