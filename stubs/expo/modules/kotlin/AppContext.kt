/*
 * Stand-in for Expo's AppContext, the module runtime. It creates the app's modules, reads their
 * definitions and runs their hooks as the React host reports the activity's lifecycle. It takes
 * JavaScript calls by module and function name, converts their JSON-like arguments to the declared
 * parameter types and runs them on their queue, and delivers events to JavaScript listeners.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.util.concurrent.Executors
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.android.asCoroutineDispatcher
import org.json.JSONArray
import org.json.JSONObject
import com.facebook.react.ReactHost

class AppContext(private val host: ReactHost, moduleClasses: List<Class<out Module>>) : ReactHost.Listener {
  private val main = Handler(Looper.getMainLooper())
  /** Where AsyncFunctions on the DEFAULT queue run, one at a time. */
  private val background = Executors.newSingleThreadExecutor()

  val currentActivity: Activity? get() = host.currentActivity
  val reactContext: Context? get() = host.context
  val mainQueue = CoroutineScope(SupervisorJob() + main.asCoroutineDispatcher())

  /** The JavaScript side's event handler: module name, event name and body. */
  var eventHandler: ((String, String, Map<String, Any?>?) -> Unit)? = null

  /** Each module's definition, by module name. */
  val modules: Map<String, ModuleDefinitionBuilder> =
    moduleClasses.map { cls ->
      val module = cls.getDeclaredConstructor().newInstance()
      module.appContext = this
      module.definition()
    }.associateBy { checkNotNull(it.name) }

  private val definitions get() = modules.values
  /** Events that JavaScript listens to, as "module.event". */
  private val observed = mutableSetOf<String>()
  private val pendingResults = mutableMapOf<Int, (Int, Intent?) -> Unit>()
  private var nextRequestCode = 1

  init {
    definitions.forEach { definition -> definition.registerContracts.forEach { it(this) } }
    definitions.forEach { definition -> definition.onCreate.forEach { it() } }
  }

  fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
    AppContextActivityResultLauncher(this, contract)

  /** Starts [intent] for a result that goes to [onResult] instead of the modules' hooks. */
  fun startActivityForResult(activity: Activity, intent: Intent, onResult: (Int, Intent?) -> Unit) {
    val requestCode = synchronized(pendingResults) {
      nextRequestCode++.also { pendingResults[it] = onResult }
    }
    @Suppress("DEPRECATION")
    activity.startActivityForResult(intent, requestCode)
  }

  override fun onHostResume(activity: Activity) = definitions.forEach { d -> d.onForeground.forEach { it() } }

  override fun onHostPause(activity: Activity) = definitions.forEach { d -> d.onBackground.forEach { it() } }

  override fun onHostDestroy(activity: Activity) = definitions.forEach { d -> d.onActivityDestroys.forEach { it() } }

  override fun onNewIntent(intent: Intent) = definitions.forEach { d -> d.onNewIntent.forEach { it(intent) } }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val launcher = synchronized(pendingResults) { pendingResults.remove(requestCode) }
    if (launcher != null) return launcher(resultCode, data)
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definitions.forEach { d -> d.onActivityResult.forEach { it(activity, payload) } }
  }

  override fun onDestroy() {
    definitions.forEach { d -> d.onDestroy.forEach { it() } }
    background.shutdown()
  }

  /** Calls [functionName] of [moduleName] with JSON-like [args]; the outcome settles [promise]. */
  fun callFunction(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val function = modules[moduleName]?.functions?.get(functionName)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $moduleName.$functionName", null)
    val run = Runnable {
      try {
        val types = if (function.takesPromise) function.parameterTypes.dropLast(1) else function.parameterTypes
        if (args.size > types.size) {
          throw CodedException("ERR_INVALID_ARGUMENTS", "$functionName takes ${types.size} arguments", null)
        }
        val converted = types.mapIndexed { i, type -> convert(args.getOrNull(i), type) }
        val result = function.body(if (function.takesPromise) converted + promise else converted)
        if (!function.takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Throwable) {
        promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
      }
    }
    when {
      !function.isAsync -> run.run()
      function.queue == Queues.MAIN -> main.post(run)
      else -> background.execute(run)
    }
  }

  /** JavaScript adds its first listener of [eventName]: the module starts observing it. */
  fun addListener(moduleName: String, eventName: String) {
    if (synchronized(observed) { observed.add("$moduleName.$eventName") }) {
      modules[moduleName]?.onStartObserving?.get(eventName)?.invoke()
    }
  }

  /** JavaScript removes its last listener of [eventName]: the module stops observing it. */
  fun removeListener(moduleName: String, eventName: String) {
    if (synchronized(observed) { observed.remove("$moduleName.$eventName") }) {
      modules[moduleName]?.onStopObserving?.get(eventName)?.invoke()
    }
  }

  fun sendEvent(module: Module, name: String, body: Map<String, Any?>?) {
    val moduleName = modules.entries.firstOrNull { it.value.module === module }?.key ?: return
    if (name !in modules.getValue(moduleName).events) return
    if (synchronized(observed) { "$moduleName.$name" !in observed }) return
    eventHandler?.invoke(moduleName, name, body)
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null || value == JSONObject.NULL) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_INVALID_ARGUMENTS", "Cannot pass null as $type", null)
    }
    return try {
      when (type.classifier) {
        String::class -> value as String
        Int::class -> (value as Number).toInt()
        Double::class -> (value as Number).toDouble()
        Boolean::class -> value as Boolean
        ByteArray::class -> elements(value).map { (it as Number).toByte() }.toByteArray()
        List::class -> elements(value).map { convert(it, checkNotNull(type.arguments[0].type)) }
        else -> value
      }
    } catch (e: ClassCastException) {
      throw CodedException("ERR_INVALID_ARGUMENTS", "Cannot convert $value to $type", e)
    }
  }

  private fun elements(value: Any): List<Any?> =
    if (value is JSONArray) List(value.length()) { value.get(it) } else value as List<Any?>
}
