/*
 * Stand-in for React Native's ReactNativeHost, which the app imports as l02. The app only names
 * the type: on the new architecture it must not be used.
 */
package unnamed

abstract class l02
