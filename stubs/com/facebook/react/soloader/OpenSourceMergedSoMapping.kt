/*
 * Stand-in for React Native's OpenSourceMergedSoMapping, the map of merged native libraries that
 * the app hands SoLoader.
 */
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
