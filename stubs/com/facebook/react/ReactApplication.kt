/*
 * Stand-in for React Native's ReactApplication: the application that owns the React host. The
 * activity's delegate reaches the app's host through it.
 */
package com.facebook.react

interface ReactApplication {
  /** The application-wide React host. */
  val reactHost: ReactHost
}
