/*
 * Stand-in for React Native's DefaultSoLoader, which loads the new architecture's native libraries
 * once the feature flags are set.
 */
package com.facebook.react.defaults

object DefaultSoLoader {
  /** True once the new architecture has been loaded. */
  var loaded = false
    private set

  @JvmStatic fun maybeLoadSoLibrary() {
    loaded = true
  }
}
