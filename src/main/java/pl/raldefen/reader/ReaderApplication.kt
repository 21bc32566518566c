/*
 * Sets up process-wide state when the app starts: logging, the Facebook SDK, one shared cookie
 * store, the Retrofit web service and, on Android 8.0 and later, two notification channels. The
 * single CookieManager created in onCreate is both the JVM default cookie handler and the OkHttp
 * cookie jar, so cookies set by any WebService response are the ones getSessionId reads and
 * clearCookies wipes. webService and context sit in the companion object as lateinit, so other
 * code may read them only after onCreate has run; an earlier read throws
 * UninitializedPropertyAccessException.
 */
package pl.raldefen.reader

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.multidex.MultiDexApplication
import com.renrator.android.pdfviewer.R
import com.facebook.FacebookSdk
import io.reactivex.schedulers.Schedulers
import java.net.CookieHandler
import java.net.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import pl.raldefen.reader.retrofit.AuthenticationInterceptor
import pl.raldefen.reader.retrofit.RetryInterceptor
import pl.raldefen.reader.retrofit.WebService
import pl.raldefen.reader.utils.ConnectionAddresses
import pl.raldefen.reader.utils.CrashlyticsTree
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import timber.log.Timber

class ReaderApplication : MultiDexApplication() {
    /**
     * Null until onCreate; getSessionId, clearCookies and prepareRetrofit dereference it with !!,
     * so calling any of them before onCreate throws a NullPointerException.
     */
    private var cookieManager: CookieManager? = null

    companion object {
        const val DOWNLOAD_NOTIFICATION_CHANNEL_ID: String = "DOWNLOAD_NOTIFICATION_CHANNEL_ID"
        const val FIREBASE_NOTIFICATION_CHANNEL_ID: String = "FIREBASE_NOTIFICATION_CHANNEL_ID"
        /**
         * Cookie name whose value getSessionId returns.
         */
        const val SESSION_ID = "PHPSESSID"

        lateinit var webService: WebService

        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(CrashlyticsTree())
        FacebookSdk.sdkInitialize(applicationContext)
        // The manager must exist before prepareRetrofit, which wraps it in the OkHttp cookie jar;
        // making it the default handler also lets java.net code share the same cookies.
        cookieManager = CookieManager()
        CookieHandler.setDefault(cookieManager)
        prepareRetrofit()
        context = applicationContext
        initNotificationChannels()

    }

    /**
     * Walks every stored cookie and keeps the value of the last one named PHPSESSID; if none
     * matches, the initial empty string is returned.
     */
    fun getSessionId(): String {
        var sessionId: String = ""
        cookieManager!!.cookieStore.cookies.forEachIndexed { i, httpCookie ->
            if (httpCookie.name == SESSION_ID) {
                sessionId = httpCookie.value
            }
        }
        return sessionId
    }

    fun clearCookies() {
        Timber.d("clearCookies")
        cookieManager!!.cookieStore.removeAll()
    }

    fun isNotificationServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Passing Integer.MAX_VALUE asks for every running service the system reports, and the
        // loop returns true as soon as one has the background download class name.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("pl.raldefen.reader.backgroundDownload.BackgroundDownloadService" == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun prepareRetrofit() {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC

        // Application interceptors run in the order they are added, so each request passes
        // AuthenticationInterceptor, then RetryInterceptor, then logging, which at BASIC level
        // records only request and response lines.
        val httpClient = OkHttpClient.Builder()
                .addInterceptor(AuthenticationInterceptor(applicationContext))
                .addInterceptor(RetryInterceptor())
                .addInterceptor(logging)
                .cookieJar(JavaNetCookieJar(cookieManager!!))
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()


        // The base URL comes from the system property named by
        // ConnectionAddresses.SERVER_PROPERTY, falling back to the literal; bodies are parsed as
        // XML and Rx calls subscribe on the io scheduler by default.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty(ConnectionAddresses.SERVER_PROPERTY, "https://api.example"))
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(httpClient)
                .build()

        webService = retrofit.create(WebService::class.java)
    }

    private fun initNotificationChannels() {
        // Notification channels exist only from API 26, so older devices skip channel setup
        // entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            prepareSingleNotificationChannel(R.string.download_notification_channel_name, R.string.download_notification_channel_description, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
            prepareSingleNotificationChannel(R.string.firebase_notification_channel_name, R.string.firebase_notification_channel_description, FIREBASE_NOTIFICATION_CHANNEL_ID)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun prepareSingleNotificationChannel(channelNameId: Int, channelDescriptionId: Int, channelId: String) {
        val name = getString(channelNameId)
        val description = getString(channelDescriptionId)
        // Creating a channel whose id already exists keeps its current importance, so this high
        // importance takes effect only when the channel is first created.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(channelId, name, importance)
        mChannel.description = description
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(mChannel)
    }

}
