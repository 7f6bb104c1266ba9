/*
 * Stand-in for Facebook's SoLoader, which loads React Native's native libraries. There are none on
 * the JVM, so init only records that it ran.
 */
package com.facebook.soloader

import android.content.Context

object SoLoader {
  /** True once init has run. */
  var initialized = false
    private set

  @JvmStatic fun init(context: Context, mapping: Any) {
    initialized = true
  }
}
