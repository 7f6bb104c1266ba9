/*
 * Stand-in for Expo's AppContextActivityResultContract: how an activity-result request makes its
 * intent and reads the answer.
 */
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}
