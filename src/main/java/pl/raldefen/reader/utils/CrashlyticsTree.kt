/*
 * Forwards Timber log calls above INFO to Firebase Crashlytics, as a recorded exception when a
 * throwable comes with it, otherwise as a tagged log line.
 */
package pl.raldefen.reader.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return
        }

        // When a throwable is present, only it is sent and the tag and message are dropped.
        if (t != null) {
            FirebaseCrashlytics.getInstance().recordException(t)
        } else {
            FirebaseCrashlytics.getInstance().log("${tag ?: "NONE_TAG"} :: $message")
        }
    }
}
