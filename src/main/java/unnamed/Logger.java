/*
 * The app's logger: messages go to the Android log under one tag.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    public static final String TAG = "TalriLix";

    private Logger() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
