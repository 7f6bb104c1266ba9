/*
 * Stand-in for React Native's DefaultReactActivityDelegate: the delegate for an app on the new
 * architecture. Nothing differs from the base delegate here.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String) :
  ReactActivityDelegate(activity, mainComponentName)
