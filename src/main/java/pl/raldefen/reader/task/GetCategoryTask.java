/*
 * Downloads the category list, parses the XML into Categories and passes the result to the
 * navigation drawer, or null if the connection or the parse fails. The copy constructor lets
 * cloneTask build a new task for the same drawer, because an AsyncTask instance can run only once.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.model.Categories;
import pl.raldefen.reader.navigation.NavigationDrawerFragment;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;

import timber.log.Timber;

/**
 * Task to get categories from server
 */
public class GetCategoryTask extends
        GenericTask<Void, Void, Categories> implements CloneableTask
{

    private static final String TAG = "GetCategoryTask";
    private NavigationDrawerFragment navigationDrawerFragment = null;

	/**
	 * @param navigationDrawerFragment fragment where task was started
	 */
	public GetCategoryTask(NavigationDrawerFragment navigationDrawerFragment)
	{
		super(navigationDrawerFragment.getActivity());
        this.navigationDrawerFragment = navigationDrawerFragment;
	}

    /**
     * Uses the drawer's current activity, not the one the original task was started with.
     */
    public GetCategoryTask(GetCategoryTask getCategoryTask){
        super(getCategoryTask.navigationDrawerFragment.getActivity());
        this.navigationDrawerFragment = getCategoryTask.navigationDrawerFragment;
    }

    @Override
    protected Categories parseXml(String xml) {
        try {
            // Logs the whole raw reply before it is parsed.
            Timber.i(xml);
            Persister persister = new Persister();
            return persister.read(Categories.class, xml);
        } catch (Exception e) {
            Timber.e(e, "Problem with parsing categories response content");
            return null;
        }
    }

    @Override
	protected Categories doInBackground(Void... params)
	{
        String xml;
        try {
            xml = ConnectionTool.getResponseBodyContent(ReaderApplication.webService.getCategories().blockingGet());
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return null;
        }

        return parseXml(xml);
	}

	@Override
    protected void onPostExecute(Categories result)
    {
        // Called even when result is null after a failure, so the drawer's result method has to
        // accept null.
        navigationDrawerFragment.result(result);
        super.onPostExecute(result);
    }

	@Override
	protected HashMap<String, String> getParameters()
	{
		return new HashMap<String, String>();
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}

    @Override
    protected Activity getActivity() {
        // Read from the drawer on each call, so it is null while the fragment is detached.
        return navigationDrawerFragment.getActivity();
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetCategoryTask(this);
    }

    @Override
    protected String getAddress() {
        return ConnectionAddresses.getServerAddress() + "/e-wydania/category.php";
    }

    /**
     * Callback shape for a receiver of the parsed categories, which gets null on failure.
     */
    public interface OnResult{
        public void result(Categories categories);
    }
}
