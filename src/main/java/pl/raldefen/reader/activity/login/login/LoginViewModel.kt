/*
 * Runs the three login flows from UserRepository and publishes each outcome to loginResource for
 * the UI to observe. Every call subscribes on RxJava's single shared scheduler, so the repository
 * work runs off the main thread, one call at a time. The outcome is then delivered on the main
 * thread, where setValue is allowed. A failure is logged and posted as null, so observers must
 * treat null as a failed login. Subscriptions collect in compositeDisposable and are disposed in
 * onCleared, so results stop arriving once the ViewModel is gone.
 */
package pl.raldefen.reader.activity.login.login

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class LoginViewModel(): ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private val userRepository = UserRepository()

    val loginResource = MutableLiveData<LoginResult>()

    /**
     * loginName is handed to the repository as the email parameter.
     */
    fun loginByGoogle(id: String, name: String, loginName: String) {
        val disposable = userRepository.googleLogin(id, name, loginName)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    loginResource.setValue(result)
                }, { error ->
                    Timber.e(error)
                    error.printStackTrace()
                    // Null marks the failure for observers; the type argument does not exclude it
                    // at runtime.
                    loginResource.setValue(null)
                })
        compositeDisposable.add(disposable)
    }

    fun loginByFacebook(id: String, name: String, loginName: String) {
        val disposable = userRepository.facebookLogin(id, name, loginName)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    loginResource.setValue(result)
                }, { error ->
                    Timber.e(error)
                    error.printStackTrace()
                    loginResource.setValue(null)
                })
        compositeDisposable.add(disposable)
    }

    fun loginByServer(email: String, password: String, rememberMe: Boolean) {
        val disposable = userRepository.serverLogin(email, password, rememberMe)
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                loginResource.setValue(result)
            }, { error ->
                Timber.e(error)
                error.printStackTrace()
                loginResource.setValue(null)
            })
        compositeDisposable.add(disposable)
    }

    override fun onCleared() {
        // clear disposes pending logins but leaves the container reusable; it runs before the
        // superclass cleanup.
        compositeDisposable.clear()
        super.onCleared()
    }
}
