/*
 * Stand-in for React Native's edge-to-edge switch: views draw behind the system bars once it is on.
 */
package com.facebook.react.views.view

/** True once the app has turned edge-to-edge on. */
var isEdgeToEdgeFeatureFlagOn = false
  private set

fun setEdgeToEdgeFeatureFlagOn() {
  isEdgeToEdgeFeatureFlagOn = true
}
