/*
 * Asks the library endpoint for its first page of titles and returns how many titles came back. It
 * returns 0 for the exact empty-history document, and 1 when the device is offline, the reply
 * can't be parsed or it has no title list.
 */
package pl.raldefen.reader.task;

import android.app.Activity;

import java.util.HashMap;

import okhttp3.ResponseBody;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.model.History;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;

import retrofit2.Response;

import timber.log.Timber;

public class GetMyLibraryTitlesCount extends GenericTask<Void, Void, Integer> {

    private Activity activity;

    public GetMyLibraryTitlesCount(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<>();
    }

    @Override
    protected Activity getActivity() {
        return activity;
    }

    @Override
    protected String getTag() {
        return "GetMyLibraryTitlesCount";
    }

    @Override
    protected Integer doInBackground(Void... params) {

        if (isOnline()) {
            Response<ResponseBody> response = ReaderApplication.webService.historyTitles(0,10,0,0).blockingGet();
            String content = ConnectionTool.getResponseBodyContent(response);
            Integer titlesCount = parseXml(content);
            return titlesCount != null ? titlesCount : 1;
        }

        return 1;
    }

    @Override
    protected Integer parseXml(String content) {
        try {
            Persister serializer = new Persister();
            History history = serializer.read(History.class, content);
            // This literal check runs only after deserialization succeeded; a body containing
            // exactly this empty history document yields 0.
            if (content.contains("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><history></history>")) {
                return 0;
            }
            // A history with no title list yields 1, unlike the exact empty document above, which
            // yields 0.
            if (history.getTitles() == null) return 1;
            return history.getTitles().size();
        } catch (Exception e) {
            Timber.e(e, "Problem with parsing xml");
        }
        return 1;
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getServerAddress() + "/rest/api/library/0/10/0/0/xml";
    }
}
