/*
 * Stand-in for Expo's ExpoModulesPackage: the React package that makes the module runtime, with the
 * modules that the app's autolinking list names.
 */
package expo.modules

import expo.modules.kotlin.AppContext
import unnamed.oy1
import unnamed.u02

class ExpoModulesPackage : u02 {
  override fun createNativeModules(host: oy1): List<Any> =
    listOf(AppContext(host, ExpoModulesPackageList().modulesList))
}
