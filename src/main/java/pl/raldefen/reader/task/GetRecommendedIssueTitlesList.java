/*
 * Loads the recommended issue titles for a title id and passes the list to a listener on the UI
 * thread. doInBackground makes the blocking request and parses the body with the Simple XML
 * Persister. onPostExecute forwards only a non-null result, so a connection or parsing failure
 * never reaches the listener.
 */
package pl.raldefen.reader.task;

import android.app.Activity;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.model.IssueTitlesList;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;

import retrofit2.Response;

import timber.log.Timber;

public class GetRecommendedIssueTitlesList extends GenericTask<String, Void, IssueTitlesList> {

    IssueDetailsActivity activity;

    /**
     * Callback for the parsed list; when it is null the result is only logged.
     */
    private OnPostExecute listener;

    /**
     * A primitive long, so the request never sees a null title id here.
     */
    private long titleId;

    public GetRecommendedIssueTitlesList(IssueDetailsActivity activity, OnPostExecute listener, long titleId) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        this.titleId = titleId;
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getRecommendedAddress(titleId);
    }

    @Override
    protected IssueTitlesList doInBackground(String... params) {
        Response<ResponseBody> response;
        try {
            response = ReaderApplication.webService.recommendedForCategory(titleId).blockingGet();
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            // A connection failure returns null, which onPostExecute drops.
            return null;
        }
        String content = ConnectionTool.getResponseBodyContent(response);
        return parseXml(content);
    }

    @Override
    protected IssueTitlesList parseXml(String content) {
        try {
            Persister serializer = new Persister();
            return serializer.read(IssueTitlesList.class, content);
        } catch (Exception ex) {
            Timber.e(ex, "Problem with parsing history issue response content");
        }
        // A body that does not match IssueTitlesList ends here as null and is likewise dropped.
        return null;
    }

    @Override
    protected void onPostExecute(IssueTitlesList result) {
        if (result != null) {
            Timber.d(result.toString());
            if (listener != null)
                listener.onPostExecuteGetRecommendedIssueTitlesList(result);
        }
    }

    @Override
    protected HashMap<String, String> getParameters() {
        // Returns null rather than an empty map, as the request needs no parameters beyond the
        // title id.
        return null;
    }

    @Override
    protected String getTag() {
        return "GetRecommendedIssueTitlesList";
    }

    /**
     * Implemented by the caller to receive the list; it is called only with a non-null result.
     */
    public interface OnPostExecute {
        void onPostExecuteGetRecommendedIssueTitlesList(IssueTitlesList result);
    }
}
