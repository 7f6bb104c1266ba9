/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: it holds the release level the app
 * stores at start.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** The release level; the app sets it before choosing the feature flags. */
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
}
