/*
 * Runs registration off the main thread and publishes the outcome as LiveData for the screen to
 * observe. register subscribes on RxJava's single scheduler and delivers on the main thread. Both
 * results and errors are mapped into a RegisterResponse, with errors becoming code -1.
 * getErrorMessageByCode turns a failed code into user-facing text. Subscriptions are collected in
 * one CompositeDisposable that is cleared with the ViewModel.
 */
package pl.raldefen.reader.activity.login.register

import android.content.res.Resources

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import android.content.Context

import com.renrator.android.pdfviewer.R

class RegisterViewModel : ViewModel(){

    private val registerRepository: RegisterRepository = RegisterRepository()
    private val compositeDisposable = CompositeDisposable()
    private val registerState: MutableLiveData<RegisterResponse> = MutableLiveData()

    fun getRegisterState(): MutableLiveData<RegisterResponse> = registerState

    fun register(email: String, password: String, context: Context, subscribe: Boolean) {
        compositeDisposable.add(registerRepository.register(email, password, context, subscribe)
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ code -> registerState.value = RegisterResponse.get(code ?: -1) },
                { throwable ->
                    registerState.value = RegisterResponse.get(-1)
                }
            )
        )
    }

    /**
     * Code -1 covers both stream errors and empty response bodies, so both show the
     * connection-problem text; unlisted codes get a fixed fallback string.
     */
    fun getErrorMessageByCode(errorCode: Int, resources: Resources): String = when (errorCode) {
        -1 -> resources.getString(R.string.connection_problem)
        2 -> resources.getString(R.string.password_to_short)
        4 -> resources.getString(R.string.login_exists)
        6 -> resources.getString(R.string.bad_login)
        7 -> resources.getString(R.string.check_requied_field)
        else -> "Inny błąd"
    }

    override fun onCleared() {
        // Disposing pending requests here stops results from being posted after the ViewModel is
        // gone.
        compositeDisposable.clear()
        super.onCleared()
    }
}
