/*
 * Stand-in for react-native-worklets' WorkletsPackage, a package in the app's list. Its native
 * modules serve JavaScript that does not run here, so it makes none.
 */
package com.swmansion.worklets

import com.facebook.react.ReactPackage

class WorkletsPackage : ReactPackage
