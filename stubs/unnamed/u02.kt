/*
 * Stand-in for React Native's ReactPackage, which the app imports as u02: a package of native
 * modules that the React host creates when it starts.
 */
package unnamed

interface u02 {
  /** The package's native modules; the host hands its lifecycle to those that listen. */
  fun createNativeModules(host: oy1): List<Any> = emptyList()
}
