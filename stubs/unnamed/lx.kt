/*
 * Stand-in for React Native's DefaultReactActivityDelegate, which the app imports as lx: the
 * delegate for an app on the new architecture. Nothing differs from the base delegate here.
 */
package unnamed

open class lx(activity: uw1, mainComponentName: String) : xw1(activity, mainComponentName)
