/*
 * Requests a single runtime permission through Expo's activity-result mechanism and reports
 * whether it was granted. The permission name goes in as a one-element array. The grant result
 * array that comes back is reduced to a Boolean taken from its first entry.
 */
package cn.talrilix.duplexaudio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import expo.modules.kotlin.activityresult.AppContextActivityResultContract

internal class AudioPermissionContract : AppContextActivityResultContract<String, Boolean> {

      override fun createIntent(context: Context, input: String): Intent {
            // The permission is wrapped in a one-element array because the extra carries a list of
            // permissions.
            return Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, arrayOf(input))
      }

      override fun parseResult(input: String, resultCode: Int, intent: Intent?): Boolean {
            // A cancelled request, or one with no result intent, counts as denied.
            if (resultCode != Activity.RESULT_OK || intent == null) {
                  return false
            }

            val result =
                  intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return false
            // Only the first grant result is read, matching the single permission sent, and an
            // empty array counts as denied.
            return result.isNotEmpty() && result[0] == PackageManager.PERMISSION_GRANTED

      }

      /**
       * These keys are the action and extras used by androidx's permission-request contract, so
       * the request and its result use the same names.
       */
      private companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"

            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"

            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
      }
}
