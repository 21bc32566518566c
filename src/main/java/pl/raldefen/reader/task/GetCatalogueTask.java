/*
 * Fetches one page of catalogue titles from the server in the background, parses the XML reply
 * into a Catalogue and hands its titles to whichever screen created the task. Each constructor
 * sets one host reference: the navigation drawer, the catalogue content fragment or the search
 * activity. That choice decides the request in doInBackground, the receiver in onPostExecute, the
 * activity in getActivity and the copy made by cloneTask. A non-null categoryId means a category
 * listing, and one fixed id goes to the recommended endpoint; a null categoryId means a text
 * search. Sorting comes from the saved spinner position, which getSortParams, getSortValue and
 * getDirectionValue map to the same sort and direction pair.
 */
package pl.raldefen.reader.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.core.Persister;

import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.SearchActivity;
import pl.raldefen.reader.fragment.CatalogueContentFragment;
import pl.raldefen.reader.model.Catalogue;
import pl.raldefen.reader.model.Title;
import pl.raldefen.reader.navigation.NavigationDrawerFragment;
import pl.raldefen.reader.retrofit.ConnectionTool;
import pl.raldefen.reader.utils.ConnectionAddresses;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

/**
 * Task to get catalogue content from server
 */
public class GetCatalogueTask extends GenericTask<Void, Void, Catalogue> implements
    CloneableTask
{

    private static final String TAG = "GetCatalogueTask";
    /**
     * Page size sent with every paged request; a reply with fewer titles than this counts as the
     * last page.
     */
    private static final int    PERPAGE         = 10;
    private Long                  categoryId    = null;
    /**
     * Zero-based page: 0 replaces the shown list, any higher page appends to it.
     */
    private int                 page            = 0;
    private NavigationDrawerFragment      navigationDrawerFragment = null;
    private CatalogueContentFragment      catalogueContentFragment = null;
    private SearchActivity      searchActivity  = null;
    private String              toSearch        = null;
    /**
     * Id of recommended category
     */
    public static final long    RECOMMENDED_ID  = 100901;

    /**
     * @param navigationDrawerFragment
     *            fragment where task was started
     * @param categoryId
     *            id of category to get
     */
    public GetCatalogueTask(NavigationDrawerFragment navigationDrawerFragment,
                            Long categoryId)
    {
        // This constructor leaves page at 0, so a drawer request for an ordinary category always
        // asks for the first page.
        super(navigationDrawerFragment.getActivity());
        this.navigationDrawerFragment = navigationDrawerFragment;
        this.categoryId = categoryId;
    }

    /**
     * @param catalogueContentFragment
     *            fragment where task was started
     * @param page
     *            number of page to get.
     * @param categoryId
     *            id of category to get
     */
    public GetCatalogueTask(CatalogueContentFragment catalogueContentFragment,
                            int page, Long categoryId)
    {
        super(catalogueContentFragment.getActivity());
        this.page = page;
        this.categoryId = categoryId;
        this.catalogueContentFragment = catalogueContentFragment;
    }

    /**
     * @param searchActivity
     *            activity where task was started
     * @param toSearch
     *            item to search
     */
    public GetCatalogueTask(SearchActivity searchActivity, String toSearch)
    {
        super(searchActivity);
        this.searchActivity = searchActivity;
        this.toSearch = toSearch;
    }

    /**
     * @param searchActivity
     *            activity where task was started
     * @param toSearch
     *            item to search
     */
    public GetCatalogueTask(SearchActivity searchActivity, String toSearch,
                            int pageNum)
    {
        super(searchActivity);
        this.page = pageNum;
        this.searchActivity = searchActivity;
        this.toSearch = toSearch;
    }

    @Override
    protected Catalogue doInBackground(Void... params)
    {
        String xml;
        try {
            // The null check must come first, because comparing the boxed categoryId with the long
            // constant unboxes it and would throw on null. Recommended titles are fetched without
            // page, size or sort.
            if(categoryId != null && categoryId == RECOMMENDED_ID){
                xml = ConnectionTool.getResponseBodyContent(ReaderApplication.webService.getRecommendedTitles().blockingGet());
            }else if(categoryId != null){
               xml = ConnectionTool.getResponseBodyContent(ReaderApplication.webService.getCatalogueTitles(categoryId, page, PERPAGE, getSortValue(), getDirectionValue()).blockingGet());
            }else{
                // Reached only through the search constructors, which leave categoryId null.
                xml = ConnectionTool.getResponseBodyContent(ReaderApplication.webService.getSearchedTitles(toSearch, page, PERPAGE, getSortValue(), getDirectionValue()).blockingGet());
            }
        } catch (Exception e) {
            Timber.e(e, "Problem with connection");
            return null;
        }

        return parseXml(xml);
    }

    @Override
    protected void onPostExecute(Catalogue result)
    {
        // A null result from a failed request or parse, or a host with no activity, delivers
        // nothing to the screen, but super.onPostExecute still runs.
        if (result != null && getActivity() != null)
        {
            List<Title> list = result.getTitles();
            // A catalogue with no title elements can give a null list; swapping in an empty list
            // lets the receivers and lastPage run without null checks.
            if (list == null)
            {
                list = new ArrayList<Title>();
            }
            if (navigationDrawerFragment != null)
            {
                navigationDrawerFragment.changeCategory(list);
                // Once the drawer reference is dropped, later getActivity and cloneTask calls on
                // this instance no longer see the drawer.
                navigationDrawerFragment = null;
            } else if (searchActivity != null)
            {
                // Search gets the flag both ways, so a full page clears it again; the catalogue
                // fragment below only ever has it set.
                searchActivity.setLoadedLastPage(lastPage(list));
                if (page == 0)
                {
                    searchActivity.prepareTitles(list, false);
                } else
                {
                    searchActivity.appendTitles(list);
                    searchActivity.hideLoader();
                }
            } else if (catalogueContentFragment != null)
            {
                if (lastPage(list))
                {
                    catalogueContentFragment.setLoadedLastPage();
                }
                if (page == 0)
                {
                    catalogueContentFragment.prepareTitles(list, -1, false, true);
                }else
                {
                    catalogueContentFragment.appendTitles(list, -1, list.size());
                    catalogueContentFragment.hideLoader();
                }
            }
        }
        super.onPostExecute(result);
    }

    private boolean lastPage(List<Title> units)
    {
        // With PERPAGE 10, a reply of 7 titles is the last page, but exactly 10 is not, so one
        // more page is requested even if it turns out empty.
        return (units.size() < PERPAGE);
    }

    @Override
    protected String getAddress()
    {
        // Same order as in doInBackground: the null check runs before the comparison unboxes the
        // id.
        if (categoryId != null && categoryId == RECOMMENDED_ID)
        {
            return ConnectionAddresses.getRecommendedCategoryAddress();
        }
        String url;
        if (categoryId != null)
        {
            url = ConnectionAddresses.getServerAddress() + "/e-wydania/catalogue.php" + "?id_category="
                    + categoryId + "&page=" + page + "&perpage=" + PERPAGE;
        } else
        {
            url = ConnectionAddresses.getServerAddress() + "/e-wydania/catalogue.php";
        }
        // Only the search constructors set toSearch, and they leave categoryId null, so this query
        // string always follows the bare address. An empty search text adds nothing here.
        if (toSearch != null && toSearch.length() > 0)
        {
            url += "?search=" + toSearch + "&page=" + page + "&perpage="
                    + PERPAGE;
        }
        // The sort pair starts with '&' and extends a query string begun above. For category 5,
        // page 2 and spinner position 3 the address ends in
        // catalogue.php?id_category=5&page=2&perpage=10&sort=1&direction=0.
        url += getSortParams();
        return url;
    }

    private String getSortParams(){
        // Positions 1 and 2 give direction 1 and positions 3 and 4 give direction 0, with sort 1
        // for positions 1 and 3 and sort 2 for positions 2 and 4. Position 0, or any other value,
        // adds no sort parameters.
        int sortPositionInSpinner = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);

        switch (sortPositionInSpinner){
            case 1:
                return "&sort=1&direction=1";

            case 2:
                return "&sort=2&direction=1";

            case 3:
                return "&sort=1&direction=0";

            case 4:
                return "&sort=2&direction=0";

            default:
                return "";
        }
    }

    /**
     * Must stay in step with getSortParams: positions 1 and 2 give 1, while positions 3 and 4 and
     * any other value give 0.
     */
    private int getDirectionValue(){
        int sortPositionInSpinner = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);

        switch (sortPositionInSpinner){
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
     * Repeats the sort half of getSortParams: positions 1 and 3 give 1, 2 and 4 give 2, and
     * anything else gives 0.
     */
    private int getSortValue(){
        int sortPositionInSpinner = PrefUtils.getFromPrefs(getActivity(), "PREFS_SORTING", 0);

        switch (sortPositionInSpinner){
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
    protected Catalogue parseXml(String xml)
    {
        try
        {
            // Malformed or unexpected XML is caught and logged, and the null return makes
            // onPostExecute show nothing.
            Persister persister = new Persister();
            return persister.read(Catalogue.class, xml);
        } catch (Exception e)
        {
            Timber.e(e, "Problem with parsing catalogue response content");
            return null;
        }
    }

    @Override
    protected HashMap<String, String> getParameters()
    {
        // No extra parameters; the task's inputs travel as web service call arguments and in the
        // address.
        return new HashMap<String, String>();
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    @Override
    protected Activity getActivity()
    {
        // Looked up from the host fragment on each call, so it follows the fragment's current
        // activity and is null while the fragment is detached.
        if (navigationDrawerFragment != null)
        {
            return navigationDrawerFragment.getActivity();
        } else if (catalogueContentFragment != null)
        {
            return catalogueContentFragment.getActivity();
        } else
        {
            // For a drawer task this is null once its result has been delivered, because only the
            // drawer field was ever set.
            return searchActivity;
        }
    }

    @Override
    public AsyncTask cloneTask()
    {
        // Rebuilds the task with the same host, category, search text and page so that it can run
        // again. Returns null when no host is set, as happens for a drawer task after delivery.
        if (navigationDrawerFragment != null)
        {
            return new GetCatalogueTask(navigationDrawerFragment, categoryId);
        } else if (searchActivity != null)
        {
            // Both branches produce page 0 here, because the two-argument constructor keeps the
            // default.
            if (page == 0)
            {
                return new GetCatalogueTask(searchActivity, toSearch);
            } else
            {
                return new GetCatalogueTask(searchActivity, toSearch, page);
            }
        } else if (catalogueContentFragment != null)
        {
            return new GetCatalogueTask(catalogueContentFragment, page,
                    categoryId);
        }
        return null;
    }

}
