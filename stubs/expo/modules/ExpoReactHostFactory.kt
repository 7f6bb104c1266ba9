/*
 * Stand-in for Expo's ExpoReactHostFactory: it builds the app's React host from its package list.
 */
package expo.modules

import android.content.Context
import unnamed.oy1
import unnamed.u02

object ExpoReactHostFactory {
  @JvmStatic fun getDefaultReactHost(context: Context, packages: List<u02>): oy1 = oy1(context, packages)
}
