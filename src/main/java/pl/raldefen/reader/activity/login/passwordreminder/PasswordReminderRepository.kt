/*
 * Turns an email address into a Single that carries the text the activity will show. An address
 * that fails validation gives the wrong-email string at once, with no network call. A valid one is
 * sent with the device id, and the reply body comes back with its HTML tags removed, or as the
 * connection-problem string when the body is null.
 */
package pl.raldefen.reader.activity.login.passwordreminder

import android.content.Context
import com.renrator.android.pdfviewer.R
import io.reactivex.Single
import pl.raldefen.reader.ReaderApplication
import pl.raldefen.reader.retrofit.ConnectionTool
import pl.raldefen.reader.utils.ApplicationUtils
import pl.raldefen.reader.utils.ValidationTools

class PasswordReminderRepository {

    fun remindPassword(email: String)
            : Single<String> =

        if (ValidationTools.isValidEmail(email)) {
            ReaderApplication.webService
                .passwordRemind(email, deviceId)
                .map {
                    // For example, "<b>ok</b>" becomes "ok".
                    val result = ConnectionTool.getResponseBodyContent(it)
                    // strip HTML tags from the server message
                    result?.replace("<\\/?[a-zA-Z]*>".toRegex(), "")
                        ?: context.getString(R.string.connection_problem)
                }
        } else {
            Single.just(context.getString(R.string.wrong_email))
        }

    private val context: Context
        get() = ReaderApplication.context

    private val deviceId: String
        get() = ApplicationUtils.getDeviceId(ReaderApplication.context.contentResolver)!!
}
