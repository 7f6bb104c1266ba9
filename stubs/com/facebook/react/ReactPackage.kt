/*
 * Stand-in for React Native's ReactPackage: a package of native modules that the React host
 * creates when it starts.
 */
package com.facebook.react

interface ReactPackage {
  /** The package's native modules; the host hands its lifecycle to those that listen. */
  fun createNativeModules(host: ReactHost): List<Any> = emptyList()
}
