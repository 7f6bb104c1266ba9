/*
 * Stand-in for Reanimated's ReanimatedPackage, a package in the app's list. Its native modules
 * serve JavaScript that does not run here, so it makes none.
 */
package com.swmansion.reanimated

import com.facebook.react.ReactPackage

class ReanimatedPackage : ReactPackage
