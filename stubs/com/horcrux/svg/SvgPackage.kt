/*
 * Stand-in for react-native-svg's SvgPackage, a package in the app's list. Its native modules
 * serve JavaScript that does not run here, so it makes none.
 */
package com.horcrux.svg

import com.facebook.react.ReactPackage

class SvgPackage : ReactPackage
