/*
 * Stand-in for Expo's ExpoModulesPackage: the React package that makes the module runtime, with the
 * modules that the app's autolinking list names.
 */
package expo.modules

import expo.modules.kotlin.AppContext
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(host: ReactHost): List<Any> =
    listOf(AppContext(host, ExpoModulesPackageList().modulesList))
}
