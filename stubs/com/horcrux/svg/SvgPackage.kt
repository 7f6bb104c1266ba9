/*
 * Stand-in for react-native-svg's SvgPackage, a package in the app's list. Its native modules
 * serve JavaScript that does not run here, so it makes none.
 */
package com.horcrux.svg

import unnamed.u02

class SvgPackage : u02
