/*
 * Stand-in for Expo's Module: a native module that JavaScript calls by name. Its definition says
 * what it offers; the app context the host made it in runs it.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the app context that creates the module, before definition() is read. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  /** Reaches JavaScript listeners of [name], if the definition declares it in Events. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.sendEvent(this, name, body)
}
