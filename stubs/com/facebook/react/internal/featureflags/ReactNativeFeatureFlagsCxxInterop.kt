/*
 * Stand-in for React Native's ReactNativeFeatureFlagsCxxInterop: it keeps the override set that
 * the app chose, where the real one hands it to the native side.
 */
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlagsCxxInterop {
  /** The override set in force; null until the app sets one. */
  var overrides: Any? = null
    private set

  @JvmStatic fun override(provider: Any) {
    overrides = provider
  }
}
