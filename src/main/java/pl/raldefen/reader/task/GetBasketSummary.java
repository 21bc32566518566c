/*
 * Fetches the basket summary through the inherited GenericTask request flow and hands the parsed
 * PayU payment details to IssueDetailsActivity, refreshing its loader and basket flag.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.model.PayUPaymentDetails;
import pl.raldefen.reader.utils.ConnectionAddresses;

import timber.log.Timber;

public class GetBasketSummary extends GenericTask<Void, Void, PayUPaymentDetails> implements CloneableTask {

    IssueDetailsActivity activity;

    public GetBasketSummary(IssueDetailsActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetBasketSummary(activity);
    }

    @Override
    protected String getTag() {
        return "GetBasketSummary";
    }

    @Override
    protected HashMap<String, String> getParameters() {
        HashMap<String, String> params = new HashMap<>();
        // The single empty entry makes the map non-empty, so executeConnection sends a POST whose
        // body is "=".
        params.put("", "");
        return params;
    }

    @Override
    protected void onPostExecute(PayUPaymentDetails payUPaymentDetails) {
        // A null result after all tries cancels this cloneable task, so this method only receives
        // a parsed result. super runs first, so DownloadManager moves on even when the activity is
        // closed.
        super.onPostExecute(payUPaymentDetails);
        if(activity.activityIsOpened) {
            activity.newOrderDetails(payUPaymentDetails);
            activity.hideLoader();
            activity.addingToBasket = false;
        }
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getBasketSummaryAddress();
    }

    @Override
    protected PayUPaymentDetails parseXml(String xmlContent) {
        // All parsing of the content is left to the PayUPaymentDetails constructor.
        PayUPaymentDetails payUPaymentDetails = new PayUPaymentDetails(xmlContent);
        Timber.d("notifyUrl: %s", payUPaymentDetails.getNotifyUrl());
        return payUPaymentDetails;
    }
}
