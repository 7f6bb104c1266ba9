/*
 * Stand-in for Expo's ExpoReactHostFactory: it builds the app's React host from its package list.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  @JvmStatic fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ReactHost(context, packages)
}
