/*
 * Stand-in for Expo's module definition DSL. ModuleDefinition runs the module's block on a builder
 * that records the name, events, functions and lifecycle hooks. Each Function or AsyncFunction
 * keeps its parameters' declared types, so that a JavaScript call's arguments can be converted to
 * them; a trailing Promise parameter receives the call's promise.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KType
import kotlin.reflect.typeOf

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder(this).apply(block)

/** An activity result as modules see it. */
class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A function JavaScript can call. */
class FunctionDefinition(
  /** Declared parameter types, the promise included. */
  val parameterTypes: List<KType>,
  /** AsyncFunctions answer through a promise and run on their queue. */
  val isAsync: Boolean,
  val body: (List<Any?>) -> Any?,
) {
  var queue = Queues.DEFAULT
    private set

  val takesPromise get() = parameterTypes.lastOrNull()?.classifier == Promise::class

  fun runOnQueue(queue: Queues): FunctionDefinition = apply { this.queue = queue }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder(val module: Module) {
  var name: String? = null
    private set
  val events = mutableSetOf<String>()
  val functions = mutableMapOf<String, FunctionDefinition>()
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val onForeground = mutableListOf<() -> Unit>()
  val onBackground = mutableListOf<() -> Unit>()
  val onActivityDestroys = mutableListOf<() -> Unit>()
  val onNewIntent = mutableListOf<(Intent) -> Unit>()
  val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  val registerContracts = mutableListOf<AppContext.() -> Unit>()
  /** Hooks by event name, run when the first listener is added and the last one removed. */
  val onStartObserving = mutableMapOf<String, () -> Unit>()
  val onStopObserving = mutableMapOf<String, () -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun define(name: String, types: List<KType>, isAsync: Boolean, body: (List<Any?>) -> Any?) =
    FunctionDefinition(types, isAsync, body).also { functions[name] = it }

  // A lambda without parameters fits both a () and a (P0) body; Kotlin picks these non-generic
  // forms, so such a lambda takes no arguments.
  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) = define(name, emptyList(), false) { body() }

  inline fun <reified P0, reified R> Function(name: String, crossinline body: (P0) -> R) =
    define(name, listOf(typeOf<P0>()), false) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, reified R> Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>()), false) { body(it[0] as P0, it[1] as P1) }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = define(name, emptyList(), true) { body() }

  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, listOf(typeOf<P0>()), true) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, reified R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>()), true) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, reified R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>()), true) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = define(
    name,
    listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()),
    true,
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  fun OnCreate(body: () -> Unit) = onCreate.add(body)

  fun OnDestroy(body: () -> Unit) = onDestroy.add(body)

  fun OnActivityEntersForeground(body: () -> Unit) = onForeground.add(body)

  fun OnActivityEntersBackground(body: () -> Unit) = onBackground.add(body)

  fun OnActivityDestroys(body: () -> Unit) = onActivityDestroys.add(body)

  fun OnNewIntent(body: (Intent) -> Unit) = onNewIntent.add(body)

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) = onActivityResult.add(body)

  /** The block registers the module's activity-result launchers with the app context. */
  fun RegisterActivityContracts(body: AppContext.() -> Unit) = registerContracts.add(body)

  fun OnStartObserving(eventName: String, body: () -> Unit) {
    onStartObserving[eventName] = body
  }

  fun OnStopObserving(eventName: String, body: () -> Unit) {
    onStopObserving[eventName] = body
  }
}
