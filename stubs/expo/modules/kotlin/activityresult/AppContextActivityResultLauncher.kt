/*
 * Stand-in for Expo's AppContextActivityResultLauncher: launch starts the contract's intent from
 * the current activity and suspends until the activity's result comes back, parsed by the contract.
 */
package expo.modules.kotlin.activityresult

import expo.modules.kotlin.AppContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AppContextActivityResultLauncher<I, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  /** Throws IllegalStateException when there is no activity to start from. */
  suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
    val activity = checkNotNull(appContext.currentActivity) { "No current activity" }
    appContext.startActivityForResult(activity, contract.createIntent(activity, input)) { resultCode, data ->
      continuation.resume(contract.parseResult(input, resultCode, data))
    }
  }
}
