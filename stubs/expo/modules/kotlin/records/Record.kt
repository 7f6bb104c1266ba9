/*
 * Stand-in for Expo's Record: a typed object that JavaScript passes as a dictionary.
 */
package expo.modules.kotlin.records

interface Record
