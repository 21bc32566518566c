/*
 * Lets the user ask for a new password by email. A click on the remind button hides the keyboard,
 * shows the loader and passes the typed address to the ViewModel, whose reminderResult LiveData is
 * observed from onCreate. A reply that trims to "ok" in any case shows a toast and finishes the
 * activity, other text hides the loader and opens an error dialog, and null hides the loader and
 * opens a connection-problem dialog.
 */
package pl.raldefen.reader.activity.login.passwordreminder

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrator.android.pdfviewer.R
import com.renrator.android.pdfviewer.databinding.ActivityPasswordReminderBinding
import pl.raldefen.reader.utils.DialogTools
import pl.raldefen.reader.utils.ViewUtils
import pl.raldefen.reader.utils.setWhiteFilterInLoginScreen
import timber.log.Timber

class PasswordReminderActivity : AppCompatActivity() {

    private lateinit var viewModel: PasswordReminderViewModel
    private lateinit var binding: ActivityPasswordReminderBinding

    companion object {
        /**
         * Server reply meaning success, compared after trimming and ignoring case.
         */
        const val PASSWORD_REMIND_OK = "ok"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPasswordReminderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // ViewModelProvider hands back the same ViewModel after a configuration change, so a
        // request in flight is not lost on rotation.
        viewModel = ViewModelProvider(this).get(PasswordReminderViewModel::class.java)
        Timber.d("onCreate")
        observeViewModel()

        binding.logoImageView.setColorFilter(Color.WHITE)
        val background = binding.emailEditText.background
        background.setWhiteFilterInLoginScreen()

        val remindMePassword = findViewById<Button>(R.id.remindMePassword)
        remindMePassword.setOnClickListener {
            ViewUtils.hideSoftKeyboard(this)
            remindMePassword()
        }
        // Gaining focus submits the form just as a click would, so focusing the button alone sends
        // the request.
        remindMePassword.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                remindMePassword.callOnClick()
            }
        }

        ViewUtils.supportSetActivityOrientation(this)

        val containerForm = findViewById<RelativeLayout>(R.id.container_reminder)
        // Touching or focusing the empty area of the form closes the soft keyboard.
        containerForm.setOnFocusChangeListener { _, _ -> ViewUtils.hideSoftKeyboard(this) }
        containerForm.setOnClickListener { ViewUtils.hideSoftKeyboard(this) }
    }

    override fun onResume() {
        super.onResume()
    }

    private fun observeViewModel() {
        viewModel.reminderResult.observe(this) {
            if (it != null) {
                // The trim drops every char up to a space, newlines included, so " OK\n" counts as
                // success.
                if (it.trim { ch -> ch <= ' ' }.equals(PASSWORD_REMIND_OK, ignoreCase = true)) {
                    passwordReminded()
                } else {
                    showError(it)
                }
            } else {
                // Null is what the ViewModel sets when the request errors, so it is shown as a
                // connection problem rather than as a server message.
                binding.loaderFrameLayout.visibility = View.GONE
                DialogTools.showConnectionProblemDialog(this)
            }
        }
    }

    private fun remindMePassword() {
        // The loader stays up until a reply arrives. Only the error paths hide it, because success
        // finishes the activity.
        binding.loaderFrameLayout.visibility = View.VISIBLE
        viewModel.passwordRemind(binding.emailEditText.text.toString())
    }

    fun showError(result: String) {
        binding.loaderFrameLayout.visibility = View.GONE
        // A reply containing the fixed not-found phrase is swapped for a fuller fixed message, and
        // any other text, such as the wrong-email string, is shown as it is.
        showErrorDialog(if (result.contains("Podany adres e-mail nie istnieje")) "Podany adres e-mail nie istnieje w bazie Klientów" else result)
    }

    private fun showErrorDialog(text: String) {
        DialogTools.showPasswordReminderErrorDialog(this, text)
    }

    fun passwordReminded() {
        Toast.makeText(this, R.string.new_password_send, Toast.LENGTH_LONG).show()
        finish()
    }
}
