/*
 * Sends a registration request through the application's web service and reduces the reply to an
 * integer result code. When the response body yields nothing, the code becomes -1. Otherwise the
 * body is trimmed and parsed as an integer.
 */
package pl.raldefen.reader.activity.login.register

import android.content.Context

import io.reactivex.Single

import pl.raldefen.reader.ReaderApplication
import pl.raldefen.reader.retrofit.ConnectionTool
import pl.raldefen.reader.utils.ApplicationUtils

class RegisterRepository {

    fun register(email: String, password: String, context: Context, subscription: Boolean): Single<Int> {
        // The email is passed as both of the first two arguments. The subscription flag is sent as
        // the string "1" or "0".
        return ReaderApplication.webService.register(
                email,
                email,
                password,
                ApplicationUtils.getDeviceId(context.contentResolver),
                if (subscription) "1" else "0"
            )
            .map { response -> ConnectionTool.getResponseBodyContent(response)?.parseResult() ?: -1 }
    }

    // Trims surrounding whitespace and control characters before parsing the result code
    private fun String.parseResult(): Int {
        var first = 0
        var last = this.length - 1
        var startedSearching = false
        var atEnd = false
        // The loop first moves first past leading characters at or below space, then moves last
        // back over trailing ones. For example, " 12\n" stops with first=1 and last=2, which
        // yields "12".
        while (first <= last) {
            val index = if (!startedSearching) first else last
            val match = this[index] <= ' '
            if (!startedSearching) {
                if (!match) startedSearching = true
                else first++
            } else {
                if (!match) atEnd = true
                else last--
            }
            if (atEnd) break
        }

        // For an empty or all-blank body the substring is empty, and toInt throws
        // NumberFormatException; inside map this surfaces as an error of the Single.
        return this.substring(first, last + 1).toInt()
    }
}
