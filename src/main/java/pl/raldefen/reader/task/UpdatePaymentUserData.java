package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import okhttp3.ResponseBody;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.utils.ApplicationUtils;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Sends the user's invoice data (POST /rest/api/account/updateInvoiceData) before an item goes into
 * the basket. The endpoint has no country field, so the country is not sent. Runs outside the
 * queues; the caller waits for it with get().
 */
public class UpdatePaymentUserData extends AsyncTask<Void, Void, Boolean> {

    private final Activity activity;
    private final String name;
    private final String surname;
    private final String address;
    private final String postalCode;
    private final String city;

    public UpdatePaymentUserData(Activity activity, String name, String surname, String address,
                                 String postalCode, String city, String country) {
        this.activity = activity;
        this.name = name;
        this.surname = surname;
        this.address = address;
        this.postalCode = postalCode;
        this.city = city;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String deviceId = ApplicationUtils.getDeviceId(activity.getContentResolver());
            Response<ResponseBody> response = ReaderApplication.webService
                    .postPaymentData(name, surname, address, postalCode, city, deviceId).blockingGet();
            return response.isSuccessful();
        } catch (Exception e) {
            Timber.e(e, "Problem with sending payment user data");
            return false;
        }
    }
}
