/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher, which hands the application's creation and
 * configuration changes to the application listeners of Expo packages. This app's modules register
 * none, so there is no one to tell.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic fun onApplicationCreate(application: Application) = Unit

  @JvmStatic fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
