/*
 * Stand-in for React Native's ReactNativeHost. The app only names the type: on the new
 * architecture it must not be used.
 */
package com.facebook.react

abstract class ReactNativeHost
