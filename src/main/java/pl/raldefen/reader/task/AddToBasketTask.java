/*
 * Adds an issue or subscription to the server-side basket. In the background it first sends the
 * buyer's name and address through UpdatePaymentUserData and waits for that task, then defers to
 * GenericTask's doInBackground, for which the overrides here supply the tag, request parameters
 * and address. parseXml turns any reply into the marker RESPONSE_OK. onPostExecute then starts
 * GetBasketSummary on the IssueDetailsActivity, or shows a connection-problem toast for any other
 * result. cloneTask builds a new instance through the copy constructor.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renrator.android.pdfviewer.R;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Subscription;
import pl.raldefen.reader.utils.ConnectionAddresses;

import timber.log.Timber;

public class AddToBasketTask extends GenericTask<Void, Void, String> implements CloneableTask {

    private static final String TAG = "AddToBasketTask";
    private Activity activity;
    private Issue issue;
    private Subscription subscription;
    private String name;
    private String surname;
    private String address;
    private String postalCode;
    private String country;
    private String city;

    public AddToBasketTask(Activity activity, Issue issue, Subscription subscription, String name, String surname,
                           String address, String postalCode, String city, String country) {
        super(activity);
        this.activity = activity;
        this.issue = issue;
        this.subscription = subscription;

        this.name = name;
        this.surname = surname;
        this.address = address;
        this.postalCode = postalCode;
        this.city = city;
        this.country = country;
    }

    /**
     * Copy used by cloneTask. It carries over only the activity, issue and subscription, so name,
     * surname, address, postal code, city and country are null in the copy.
     */
    public AddToBasketTask(AddToBasketTask addToBasketTask) {
        super(addToBasketTask.activity);
        this.activity = addToBasketTask.activity;
        this.issue = addToBasketTask.issue;
        this.subscription = addToBasketTask.subscription;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected HashMap<String, String> getParameters() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // ewydanie is i for a one-number subscription and s for any other. The issue and
        // subscription ids are sent as decimal strings, and nk is always 0.
        if (subscription.isOneNumberSubscription()) {
            parameters.put("ewydanie", "i");
        } else {
            parameters.put("ewydanie", "s");
        }

        parameters.put("id_issue", String.valueOf(issue.getIssueId()));
        parameters.put("id_subscription", String.valueOf(subscription.getId()));
        parameters.put("nk", "0");

        // Logs every request parameter.
        for (String key : parameters.keySet()) {
            Timber.d("parametr zapytania: " + key + ":" + parameters.get(key));
        }
        return parameters;
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getAddToBasketAddress();
    }

    @Override
    protected String parseXml(String output) {
        Timber.d(output);
        // The reply body is only logged. Every call returns RESPONSE_OK, the exact value
        // onPostExecute checks for.
        return "RESPONSE_OK";
    }

    @Override
    public AsyncTask cloneTask() {
        return new AddToBasketTask(this);
    }

    @Override
    protected void onPostExecute(String s) {
        // On success a non-null activity is cast to IssueDetailsActivity, so this task must be
        // built with that activity type or the cast throws.
        if (activity != null) {
            if (s != null && s.equals("RESPONSE_OK")) {
                new GetBasketSummary(((IssueDetailsActivity) activity)).execute();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.connection_problem), Toast.LENGTH_LONG).show();
            }
        }
        super.onPostExecute(s);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // get() blocks this background thread until the user-data task finishes, so the
            // personal data is sent before the basket request. An interruption or failure is only
            // printed, and the basket request still goes ahead.
            new UpdatePaymentUserData(activity, name, surname, address, postalCode, city, country).execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        Timber.d("user data send");
        return super.doInBackground(params);
    }
}
