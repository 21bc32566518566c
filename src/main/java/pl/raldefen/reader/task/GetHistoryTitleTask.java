/*
 * Loads one page of the titles in the logged user's library for the history fragment, sorted by
 * the order saved in preferences. Online, it requests the page, and while parsing it stores or
 * refreshes each title in the local title table for that user. Offline, page 0 is read from that
 * table and later pages are empty. onPostExecute then replaces the list for page 0 or appends for
 * later pages, sets the last-page flag when fewer than perPage titles arrive, and falls back to
 * the database list when the request or the parse failed. The activity always comes from the
 * fragment, and several steps check it and do nothing, or return empty results, when it is
 * missing.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.database.title.ITitleDao;
import pl.raldefen.reader.fragment.HistoryFragment;
import pl.raldefen.reader.model.History;
import pl.raldefen.reader.model.Title;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

/**
 * Task to get list of user's downloaded titles from server
 */
public class GetHistoryTitleTask extends GenericTask<Void, Void, History> implements CloneableTask {

    private static final String TAG = "GetHistoryTitleTask";
    private int page = 0;
    /**
     * Sets both the page size requested from the server and the lastPage threshold; the caller
     * chooses it.
     */
    private int perPage;
    private HistoryFragment historyFragment = null;
    private ITitleDao titleDao;

    /**
     * First page will be downloaded
     *
     * @param historyFragment fragment where task was started
     * @param perPage         number of items to get from server per refresh
     */
    public GetHistoryTitleTask(HistoryFragment historyFragment, int perPage) {
        super(historyFragment.getActivity());
        this.perPage = perPage;
        this.historyFragment = historyFragment;
        this.titleDao = DbTools.getTitleDao(getContext());
    }

    /**
     * Number of page with items to get from server
     */
    public GetHistoryTitleTask(HistoryFragment historyFragment, int page, int perPage) {
        super(historyFragment.getActivity());
        this.page = page;
        this.perPage = perPage;
        this.historyFragment = historyFragment;
        this.titleDao = DbTools.getTitleDao(getContext());
    }

    /**
     * Copies page and size so the task can run again; the activity is the fragment's current one,
     * and a new DAO is opened from it.
     */
    public GetHistoryTitleTask(GetHistoryTitleTask getHistoryTitleTask) {
        super(getHistoryTitleTask.getActivity());
        this.historyFragment = getHistoryTitleTask.historyFragment;
        this.titleDao = DbTools.getTitleDao(getContext());
        this.page = getHistoryTitleTask.page;
        this.perPage = getHistoryTitleTask.perPage;
    }

    @Override
    protected History doInBackground(Void... params) {
        Timber.d("doInBackground");
        // A null activity means the fragment is detached, so an empty History is returned without
        // making a request.
        if (getActivity() == null) {
            Timber.d("doInBackground - activity == null");
            return new History();
        }
        if (isOnline()) {
            Timber.d("doInBackground isOnline");
            String xml;
            try {
                xml = ConnectionTool.getResponseBodyContent(ReaderApplication.webService.historyTitles(page, perPage, getSortParam(), getDirectionParam()).blockingGet());
            } catch (Exception e) {
                Timber.e(e, "Problem with connection");
                return null;
            }
            // Parsing also writes the received titles to the database on this background thread.
            History parseResult = parseXml(xml);
            // A failed request or parse returns null, and onPostExecute then shows titles from the
            // database.
            if (parseResult == null) {
                return null;
            }
            List<Title> titles = parseResult.getTitles();
            if (titles != null) {
                Timber.d("z serwera: %s", titles.toString());
            }
            parseResult.setTitles(titles);
            return parseResult;
        } else {
            // Offline, page 0 holds all the cached titles of the logged user. Later pages come back
            // empty, so scrolling to the end adds nothing.
            Timber.d("doInBackground isntOnline");
            History parseResult = new History();
            parseResult.setTitles(page == 0 ? loadTitlesFromDatabase() : new ArrayList<Title>());
            return parseResult;
        }
    }

    @Override
    protected void onPostExecute(History result) {
        Timber.d("onPostExecuteGetRecommendedIssueTitlesList");
        if (historyFragment != null) {
            if (result != null && result.getTitles() != null) {
                List<Title> list = result.getTitles();
                // With perPage 20, a reply of 13 titles marks the last page, while 20 does not, so
                // one more page is requested.
                if (lastPage(list)) {
                    historyFragment.setLoadedLastPage();
                }
                // Page 0 replaces the list; later pages append and hide the loading indicator.
                if (page > 0) {
                    historyFragment.appendTitles(list);
                    historyFragment.hideLoader();
                } else {
                    historyFragment.prepareTitles(list, false);
                }
            } else {
                // For a reply with no title list, a later page ends scrolling and page 0 shows an
                // empty list.
                if (result != null) {
                    if (page != 0) {
                        historyFragment.setLoadedLastPage();
                        historyFragment.hideLoader();
                    } else {
                        historyFragment.prepareTitles(new ArrayList<Title>(), false);
                    }
                } else {
                    // This query runs on the main thread, as onPostExecute does, and returns an
                    // empty list when no activity is available.
                    historyFragment.prepareTitlesFromDatabase(loadTitlesFromDatabase(), false);
                }
            }
        }
        super.onPostExecute(result);
    }

    private boolean lastPage(List<Title> titles) {
        return (titles.size() < perPage);
    }

    private List<Title> loadTitlesFromDatabase() {
        if (getActivity() != null) {
            if (getActivity().getApplicationContext() != null) {
                // Returns only the rows stored for the logged user.
                Long userId = ApplicationUtils.getLoggedUserId(getActivity().getApplicationContext());
                return titleDao.getTitlesByUserId(userId);
            }
        }
        return new ArrayList<Title>();
    }

    @Override
    protected String getAddress() {
        Timber.d("getAddress");
        String url = ConnectionAddresses.getServerAddress() + "/rest/api/library/";
        // File.separator is "/" on Android. With page 0, perPage 20 and spinner position 3 the
        // address ends in /rest/api/library/0/20/1/0/xml.
        url += page + File.separator + perPage + getSortParams() + "/xml";
        return url;
    }

    private String getSortParams() {
        int sortPositionInSpinner;
        try {
            // A NullPointerException while reading the preference falls back to position 0, which
            // maps to the default segments.
            sortPositionInSpinner = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);
        }catch (NullPointerException e){
            sortPositionInSpinner = 0;
        }

        // Positions 1 and 2 give direction 1 and positions 3 and 4 give direction 0, with sort 1
        // for positions 1 and 3 and sort 2 for positions 2 and 4; any other value gives /0/0.
        switch (sortPositionInSpinner) {
            case 1:
                return "/1/1";

            case 2:
                return "/2/1";

            case 3:
                return "/1/0";

            case 4:
                return "/2/0";

            default:
                return "/0/0";
        }
    }

    /**
     * Mirrors the second segment of getSortParams: 1 for positions 1 and 2, otherwise 0.
     */
    private int getDirectionParam() {
        int sortPositionInSpinner;
        try {
            sortPositionInSpinner = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);
        }catch (NullPointerException e){
            sortPositionInSpinner = 0;
        }

        switch (sortPositionInSpinner) {
            case 1:
                return 1;

            case 2:
                return 1;

            case 3:
                return 0;

            case 4:
                return 0;

            default:
                return 0;
        }
    }

    /**
     * Mirrors the first segment of getSortParams: 1 for positions 1 and 3, 2 for positions 2 and
     * 4, otherwise 0.
     */
    private int getSortParam() {
        int sortPositionInSpinner;
        try {
            sortPositionInSpinner = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);
        }catch (NullPointerException e){
            sortPositionInSpinner = 0;
        }

        switch (sortPositionInSpinner) {
            case 1:
                return 1;

            case 2:
                return 2;

            case 3:
                return 1;

            case 4:
                return 2;

            default:
                return 0;
        }
    }

    @Override
    protected History parseXml(String xml) {
        try {
            Persister persister = new Persister();
            History history = persister.read(History.class, xml);
            // A history with no title elements is cached as an empty list, but the History object
            // itself is returned unchanged.
            List<Title> titles = history.getTitles() != null ? history.getTitles() : new ArrayList<Title>();
            updateTitlesInDatabase(titles);
            return history;
        } catch (Exception e) {
            Timber.e(e, "Problem with parsing xml");
        }
        return null;
    }

    private void updateTitlesInDatabase(List<Title> titles) {
        for (Title title : titles) {
            saveOrUpdateTitle(title);
        }
    }

    private void saveOrUpdateTitle(Title title) {
        if (getActivity() != null) {
            if (getActivity().getApplicationContext() != null) {
                Long userId = ApplicationUtils.getLoggedUserId(getActivity().getApplicationContext());
                Title dbTitle = titleDao.getTitleByUserIdAndTitleId(userId, title.getTitleId());
                // A title not yet stored is inserted and tagged with the logged user id.
                if (dbTitle == null) {
                    title.setUserId(userId);
                    titleDao.insertTitle(title);
                } else {
                    // A stored title is overwritten only when its cover is set and differs from
                    // the server's; a title with no stored cover keeps its row.
                    if (dbTitle.getCover() != null) {
                        if (!dbTitle.getCover().equals(title.getCover())) {
                            titleDao.updateTitle(title);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected HashMap<String, String> getParameters() {
        return new HashMap<String, String>();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Activity getActivity() {
        // Read from the fragment on each call, so it is null while the fragment is detached.
        return historyFragment.getActivity();
    }

    @Override
    public AsyncTask cloneTask() {
        return new GetHistoryTitleTask(this);
    }

}
