/*
 * Runs the repository's request on RxJava's single background scheduler and publishes the outcome
 * on the main thread into reminderResult. Success stores the reply text, while any error stores
 * null, which the activity reads as a connection problem.
 */
package pl.raldefen.reader.activity.login.passwordreminder

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class PasswordReminderViewModel : ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private val passwordReminderRepository = PasswordReminderRepository()

    val reminderResult : MutableLiveData<String?> = MutableLiveData()

    fun passwordRemind(email: String) {
        compositeDisposable.add(
            passwordReminderRepository
                .remindPassword(email)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { reminderResult.value = it },
                    { reminderResult.value = null }
                )
        )
    }

    override fun onCleared() {
        // Clearing disposes the pending request, so no result is delivered after the ViewModel
        // ends.
        compositeDisposable.clear()
        super.onCleared()
    }
}
