/*
 * Describes a logout request by supplying the logout address, its activity and a tag. parseXml and
 * getParameters both return null, so any reply is discarded and no parameters are given.
 */
package pl.raldefen.reader.task;

import android.app.Activity;

import java.util.HashMap;

import pl.raldefen.reader.utils.ConnectionAddresses;

public class LogoutTask extends GenericTask<Void, Void, String> {

    Activity mActivity;


    public LogoutTask(Activity activity) {
        super(activity);
        this.mActivity = activity;
    }


    @Override
    protected Activity getActivity() {
        return mActivity;
    }

    @Override
    protected String getTag() {
        return "LogoutTask";
    }

    @Override
    protected String parseXml(String result) {
        return null;
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return null;
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getLogoutAddress();
    }
}
