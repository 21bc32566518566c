/*
 * Builds the app's navigation drawer: an expandable list whose groups are an e-newspaper category
 * list, settings, help and login/logout, plus separate My titles and Recommended labels. Choosing
 * a category or Recommended swaps in a fresh CatalogueContentFragment and queues a
 * GetCatalogueTask on the shared DownloadManager. Category data arrives through result(), which
 * refills the first group and reapplies any category selection requested before the data existed.
 * groupItem and childItem are parallel lists indexed by group position, and the selected
 * group/child pair is mirrored into the adapter so its highlight matches. setup() attaches the
 * DrawerLayout and toolbar toggle; until it runs, opening and closing the drawer do nothing.
 */
package pl.raldefen.reader.navigation;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renrator.android.pdfviewer.R;
import com.payu.android.sdk.payment.PaymentService;

import java.util.ArrayList;
import java.util.List;

import pl.raldefen.reader.DownloadManager;
import pl.raldefen.reader.ReaderApplication;
import pl.raldefen.reader.activity.SettingsActivity;
import pl.raldefen.reader.activity.WebViewActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.fragment.CatalogueContentFragment;
import pl.raldefen.reader.fragment.HistoryFragment;
import pl.raldefen.reader.model.Categories;
import pl.raldefen.reader.model.Category;
import pl.raldefen.reader.model.CategoryType;
import pl.raldefen.reader.model.Title;
import pl.raldefen.reader.task.GetCatalogueTask;
import pl.raldefen.reader.task.GetCategoryTask;
import pl.raldefen.reader.task.LogoutTask;
import pl.raldefen.reader.utils.LoginTools;
import pl.raldefen.reader.utils.NetworkUtil;
import pl.raldefen.reader.utils.PrefUtils;

import timber.log.Timber;

public class NavigationDrawerFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener,
		GetCategoryTask.OnResult {

	/**
	 * Keys of the argument Bundle that removeAndReplaceCatalogueContentFragment builds for
	 * CatalogueContentFragment.
	 */
	public static final String TITLE_LIST = "TITLE_LIST";
	public static final String CATEGORY_ID = "CATEGORY_ID";
	public static final String CATEGORY_NAME = "CATEGORY_NAME";
	public static final String SHOW_EMPTY_VIEW = "SHOW_EMPTY_VIEW";
	public static final String DOWNLOAD = "DOWNLOAD";

	/**
	 * mDrawerLayout and mFragmentContainerView stay null until setup() runs, which is why
	 * closeDrawer and openDrawer check for null.
	 */
	private DrawerLayout mDrawerLayout;
	private ExpandableListView drawerList;
	private View mFragmentContainerView;
	private GetCatalogueTask getCatalogueTask;

	/**
	 * Group and child of the highlighted drawer entry, with -1 meaning none; onCreateView passes
	 * them to the adapter so the highlight survives view recreation.
	 */
	private int currentSelectedGroupPosition = -1;
	private int currentSelectedChildPosition = -1;

	/**
	 * childItem.get(i) holds the categories shown under the label groupItem.get(i), so both lists
	 * must grow and shrink together.
	 */
	private ArrayList<String> groupItem = new ArrayList<>();
	private ArrayList<ArrayList<Category>> childItem = new ArrayList<>();

	private ActionBarDrawerToggle mActionBarDrawerToggle;
	private NavigationDrawerAdapter adapter;
	private View view;

	private Category category;
	private TextView myTitles;
	private TextView recommended;
	/**
	 * A category requested through showNotificationCategory before its group had data;
	 * updateChildGroupData retries it once categories arrive.
	 */
	private Integer categoryType = null;
	private Long categoryId = null;
	/**
	 * The content fragment currently shown, kept so it can be removed when an empty replacement
	 * goes in.
	 */
	private CatalogueContentFragment catalogueContentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerList = view.findViewById(R.id.drawerList);   //getting the list of all the objects in the drawer
		setGroupData();  //handling the first lines in the drawer. Things in sections
		setLoggedAs();   //shows the name of the logged in user

		// Built only after setGroupData so the adapter sees all four groups.
		adapter = new NavigationDrawerAdapter(groupItem, childItem, NavigationDrawerFragment.this);
		supportScrolling();
		drawerList.setOnChildClickListener(this);  //handler for choosing subcategory in the first section
		drawerList.setOnGroupClickListener(this);  //handler for choosing category of the header

		myTitles = view.findViewById(R.id.myTitles);
		myTitles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showHistory();
			}
		});

		recommended = view.findViewById(R.id.recommended);
		recommended.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRecommended();
			}
		});

		NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) drawerList.getExpandableListAdapter();
		adapter.selectPosition(currentSelectedGroupPosition, currentSelectedChildPosition);

		return view;
	}

	/**
	 * Attaches the adapter and sizes the list once after its first layout, when getWidth() gives
	 * the real width used for measuring rows.
	 */
	private void supportScrolling(){
		drawerList.setAdapter(adapter);

		drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Timber.d("scroll support execute");
				setListViewHeight(parent, groupPosition);
				return false;
			}
		});

		drawerList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// The flag keeps the resize to a single run even if the callback fires again.
				boolean wasObserved = false;
				@Override
				public void onGlobalLayout() {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (!wasObserved) {
						// -100 matches no group, so only the current expansion state is measured
						setListViewHeight(drawerList, -100);
					}
					wasObserved = true;
				}
			});

	}

	/**
	 * Sets the list's height to the sum of its visible rows. group is the group a click is about
	 * to toggle: its children are counted when it is collapsed now and skipped when expanded now,
	 * because the list changes the state only after the click handler returns false.
	 */
	private void setListViewHeight(ExpandableListView listView, int group) {
		ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
		int totalHeight = 0;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
		for (int i = 0; i < listAdapter.getGroupCount(); i++) {
			View groupItem = listAdapter.getGroupView(i, false, null, listView);
			groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

			totalHeight += groupItem.getMeasuredHeight();
			Timber.d("add parent: " + groupItem.getMeasuredHeight());

			// Example: group 0 expanded and group 0 clicked makes both halves false, so its
			// children are left out, matching the collapsed state that follows.
			if (((listView.isGroupExpanded(i)) && (i != group)) || ((!listView.isGroupExpanded(i)) && (i == group))) {

				for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
					View listItem = listAdapter.getChildView(i, j, false, null, listView);
					listItem.measure(desiredWidth, View.MeasureSpec.EXACTLY);
					Timber.d("add child: " + listItem.getMeasuredHeight());
					// Each child counts as 0.851 of its group header's height, cast down: a 100 px
					// header adds 85 px per child. The child's own measured height is only logged.
					totalHeight += (int) (groupItem.getMeasuredHeight() * 0.851);
				}
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit between groups, so four groups add three divider heights.
		int height = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
		// Totals under 10 px are raised to 200 px so the list never shrinks to almost nothing.
		if (height < 10) {
			height = 200;
		}
		params.height = height;
		listView.setLayoutParams(params);
		listView.requestLayout();

		Timber.d("height: " + height);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs on every layout pass and keeps main_content twice as wide as greenElement is
		// tall. greenElement must exist whenever main_content does. The width is set only when it
		// changes: setting it asks for another layout pass, which would repeat on every frame.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View drawer = view.findViewById(R.id.main_content);
				View greenElement = view.findViewById(R.id.greenElement);
				if (drawer != null && drawer.getLayoutParams().width != greenElement.getHeight() * 2) {
					int borderSize = greenElement.getHeight();
					ViewGroup.LayoutParams params = drawer.getLayoutParams();
					params.width = borderSize * 2;   // set width
					drawer.setLayoutParams(params);
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// mActionBarDrawerToggle is created in setup(), so that must have run before a
		// configuration change reaches here.
		mActionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		String name = groupItem.get(groupPosition);
		if (name.equals(getString(R.string.enewspapperDrawableMenu))) {
			if (!NetworkUtil.isNetworkActive(getActivity())) {
				Toast.makeText(getActivity(), getString(R.string.offline_mode), Toast.LENGTH_LONG).show();
				return true;
			} else {
				selectChildItem(groupPosition, childPosition);  //open list of magazines of chosen category
				return false;
			}
		}
		selectChildItem(groupPosition, childPosition);  //open list of magazines of chosen category
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

		setListViewHeight(parent,groupPosition);
		String name = groupItem.get(groupPosition);
		// Both the login and the logout label lead to logout(), which clears the stored session
		// and opens the login screen.
		if (name.equals(getString(R.string.logout)) || name.equals(getString(R.string.login))) {
			logout();
			return false;
		} else if (name.equals(getString(R.string.settings))) {
			openSettingsActivity();
			return false;
		} else if (name.equals(getString(R.string.enewspapperDrawableMenu))) {
			if (!NetworkUtil.isNetworkActive(getActivity())) {
				Toast.makeText(getActivity(), getString(R.string.offline_mode), Toast.LENGTH_LONG).show();
				return true;
			} else {
				return false;
			}
		} else if (name.equals(getString(R.string.help))) {
			openHelpActivity();
			return false;
		}
		return false;
	}

	/**
	 * Called by the host activity to bind the drawer; fragmentId must name the view holding this
	 * fragment, since that view is what the drawer opens and closes. The toggle's own indicator is
	 * turned off and a menu icon with its own click listener opens the drawer instead.
	 */
	public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mActionBarDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment has left its activity, when
				// getActivity() would be null.
				if (!isAdded()) {
					return;
				}
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().invalidateOptionsMenu();
				// Each opening refreshes the online/offline label and retries the category fetch
				// if the e-newspaper group is still empty.
				changeConnectionStatus();
			}
		};
		mActionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		mActionBarDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_black_48dp);
		mActionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDrawer();
			}
		});
		// Posted so syncState runs after the drawer layout has settled its open or closed state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mActionBarDrawerToggle.syncState();
			}
		});
		mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
		closeDrawer();
	}

	private void changeConnectionStatus() {
		TextView status = view.findViewById(R.id.status);
		if (NetworkUtil.isNetworkActive(getActivity())) {
			if (isENewspapersEmpty()) {
				getCategoriesIfNetworkIsActive();
			}
		}
		status.setText(getString(NetworkUtil.isNetworkActive(getActivity()) ? R.string.online : R.string.offline));
	}

	private boolean isENewspapersEmpty() {
		// Finds the e-newspaper group by its label rather than by a fixed index.
		int positionOfENewspapers = groupItem.indexOf(getString(R.string.enewspapperDrawableMenu));
		ArrayList<Category> categoryList = childItem.get(positionOfENewspapers);
		if(categoryList.size() == 0){
			return true;
		}
		return false;
	}

	public void changeCategory(List<Title> titleList) {
		removeAndReplaceCatalogueContentFragment(titleList, true);
	}

	/**
	 * Replaces the categories of the first group in place, sets a new adapter so the list redraws
	 * with them, then retries any selection saved in categoryType and categoryId.
	 */
	public void updateChildGroupData(Categories categories) {
		for (CategoryType categoryType : categories.getType()) {
			if (categoryType.getId().intValue() <= 1) {
				// Type ids start at 1 while group indexes start at 0, so type id 1 fills group 0.
				ArrayList<Category> categoryList = childItem.get((categoryType.getId().intValue() - 1));
				categoryList.clear();
				categoryList.addAll(categoryType.getCategories());
			}
		}
		drawerList.setAdapter(new NavigationDrawerAdapter(groupItem, childItem, NavigationDrawerFragment.this));
		showNotificationCategory(categoryType, categoryId);
	}

	/**
	 * The order here fixes group indexes: e-newspapers 0, settings 1, help 2, login or logout 3.
	 * updateChildGroupData writes type id 1 into index 0, so the e-newspaper group must stay
	 * first. The category request is only queued here; its result reaches childItem through
	 * result().
	 */
	private void setGroupData() {
		getCategoriesIfNetworkIsActive();

		groupItem.add(getString(R.string.enewspapperDrawableMenu));
		childItem.add(new ArrayList<Category>());

		groupItem.add(getString(R.string.settings));
		childItem.add(new ArrayList<Category>());

		groupItem.add(getString(R.string.help));
		childItem.add(new ArrayList<Category>());

		// Guests see a login entry, signed-in users a logout entry.
		groupItem.add(getString(LoginTools.loggedAsAGuest(getActivity()) ? R.string.login : R.string.logout));
		childItem.add(new ArrayList<Category>());
	}

	private void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	private void openDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}

	/**
	 * Records and highlights the choice and closes the drawer; only e-newspaper children load a
	 * catalogue. The empty placeholder fragment goes in before the task is queued, because
	 * removeAndReplaceCatalogueContentFragment clears the priority queue and would drop a task
	 * queued earlier.
	 */
	private void selectChildItem(int groupPosition, int childPosition) {
		currentSelectedGroupPosition = groupPosition;
		currentSelectedChildPosition = childPosition;
		closeDrawer();
		NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) drawerList.getExpandableListAdapter();
		adapter.selectPosition(groupPosition, childPosition);
		String name = groupItem.get(groupPosition);
		if (name.equals(getString(R.string.enewspapperDrawableMenu))) {
			category = childItem.get(groupPosition).get(childPosition);
			removeAndReplaceCatalogueContentFragment(new ArrayList<Title>(), false);
			getCatalogueTask = new GetCatalogueTask(this, category.getId());
			DownloadManager.getInstance().addToPriorityQueue(getCatalogueTask);
		}
	}

	private void openHelpActivity() {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("CONTENT", "HELP");
		startActivity(intent);
		closeDrawer();
	}

	private void openSettingsActivity() {
		startActivity(new Intent(getActivity(), SettingsActivity.class));
		closeDrawer();
	}

	private void getCategoriesIfNetworkIsActive() {
		if (NetworkUtil.isNetworkActive(getActivity())) {
			GetCategoryTask getCategoryTask = new GetCategoryTask(this);
			DownloadManager.getInstance().addToPriorityQueue(getCategoryTask);
		}
	}

	/**
	 * Clears the list selection so no category stays highlighted while history is shown, and moves
	 * the label highlight from Recommended to My titles.
	 */
	private void showHistory() {
		currentSelectedGroupPosition = -1;
		currentSelectedChildPosition = -1;
		closeDrawer();
		if (getActivity() != null && !getActivity().isFinishing()) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.title_content_fragment, new HistoryFragment());
			// commitAllowingStateLoss lets the swap happen even after the activity saved its
			// state, at the cost of the change being lost on restore.
			transaction.commitAllowingStateLoss();
		}
		NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) drawerList.getExpandableListAdapter();
		adapter.selectPosition(currentSelectedGroupPosition, currentSelectedChildPosition);
		highlightMyTitles();
		unHighlightRecommended();
	}

	/**
	 * Loads the recommended catalogue through a Category holding only
	 * GetCatalogueTask.RECOMMENDED_ID, with the same placeholder-then-queue order as
	 * selectChildItem.
	 */
	public void showRecommended(){
		category = new Category();
		category.setId(GetCatalogueTask.RECOMMENDED_ID);
		removeAndReplaceCatalogueContentFragment(new ArrayList<Title>(), false);
		getCatalogueTask = new GetCatalogueTask(this, category.getId());
		DownloadManager.getInstance().addToPriorityQueue(getCatalogueTask);
		closeDrawer();
		highlightRecommended();
		unHighlightMyTitles();
		NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) drawerList.getExpandableListAdapter();
		adapter.selectPosition(-1, -1);
	}

	/**
	 * Cancels queued downloads, then swaps in a new CatalogueContentFragment. Callers pass an
	 * empty list with showEmptyLabel false as a placeholder before loading, and changeCategory
	 * passes the loaded titles with true so an empty result shows the empty view. The old fragment
	 * is removed explicitly only for an empty list.
	 */
	private void removeAndReplaceCatalogueContentFragment(List<Title> titles, boolean showEmptyLabel) {
		DownloadManager.getInstance().clearPriorityQueue();
		if (getActivity() != null && !getActivity().isFinishing()) {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			if (catalogueContentFragment != null && titles.isEmpty()) {
				transaction.remove(catalogueContentFragment);
			}
			String categoryText = "";
			if(category != null) {
				if (category.getText() != null) {
					categoryText = category.getText();
				}
				// The recommended category gets a fixed label in place of its text.
				if (category.getId() == GetCatalogueTask.RECOMMENDED_ID) {
					categoryText = "Polecane";
				}
			}
			catalogueContentFragment = new CatalogueContentFragment();
			Bundle bundle = new Bundle();
			// The cast needs the caller's list to be an ArrayList; any other List type throws
			// here.
			bundle.putParcelableArrayList(TITLE_LIST, (ArrayList<? extends Parcelable>) titles);
			bundle.putBoolean(DOWNLOAD, false);
			bundle.putBoolean(SHOW_EMPTY_VIEW, showEmptyLabel);
			bundle.putString(CATEGORY_NAME, categoryText);
			// A category without an id is sent with id 9.
			if(category.getId() == null){
				bundle.putLong(CATEGORY_ID, 9L);
			}else{
				bundle.putLong(CATEGORY_ID, category.getId());
			}
			catalogueContentFragment.setArguments(bundle);
			transaction.replace(R.id.title_content_fragment, catalogueContentFragment);
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * categoryType is used directly as a group index. Example: (0, 42) scans group 0 for id 42 and
	 * selects that child; if no child matches, nothing changes. If the group is still empty, the
	 * pair is saved and updateChildGroupData calls back here once categories load.
	 */
	public void showNotificationCategory(Integer categoryType, Long categoryId) {
		if (categoryType != null && categoryId != null) {
			ArrayList<Category> categoryList = childItem.get(categoryType);
			int indexOfCategory = 0;
			if (!categoryList.isEmpty()) {
				while (indexOfCategory < categoryList.size()) {
					if (categoryList.get(indexOfCategory).getId().equals(categoryId)) {
						selectChildItem(categoryType, indexOfCategory);
						break;
					}
					indexOfCategory++;
				}
			} else {
				this.categoryType = categoryType;
				this.categoryId = categoryId;
			}
		}
	}

	/**
	 * Shows the login username, or the social-media email when no username is stored; one fixed
	 * stored value is shown as the not-logged text instead.
	 */
	private void setLoggedAs() {
		String username = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME_KEY", "");
		if(username.isEmpty()){
			username = PrefUtils.getFromPrefs(getActivity(), "PREFS_SOCIAL_MEDIA_EMAIL", "");
		}

		if(username.equals("11e7e2b5c2df55621e990a0fe167b7de")){
			username = getResources().getString(R.string.notLogged);
		}
		TextView usernameView = view.findViewById(R.id.username);
		usernameView.setText(username);
	}

	/**
	 * Starts LogoutTask, stops background downloads when they run, tells the payment SDK, then
	 * blanks every stored login and social-media preference before opening LoginActivity and
	 * finishing the current activity.
	 */
	private void logout() {
		new LogoutTask(getActivity()).execute();
		// The broadcast goes out only when background downloads are allowed and the notification
		// service is running.
		if (NetworkUtil.canStartBackgroundDownload(getActivity().getApplicationContext()) && ((ReaderApplication) getActivity().getApplication()).isNotificationServiceRunning()) {
			Intent intent = new Intent();
			intent.setAction("BACKGROUND_ACTION");
			intent.putExtra("DOWNLOAD_RUNNING_ACTION", false);
			getActivity().sendBroadcast(intent);
		}
		PaymentService.createInstance(getContext()).notifyUserLogout();
		PrefUtils.saveStringToPrefs(getActivity(), "PREFS_LOGIN_USERNAME_KEY", null);
		PrefUtils.saveStringToPrefs(getActivity(), "PREFS_LOGIN_PASSWORD_KEY", null);
		PrefUtils.saveBooleanToPrefs(getActivity(), "PREFS_LOGIN_REMEMBERME_KEY", false);
		PrefUtils.saveLongToPrefs(getActivity(), "PREFS_LOGIN_ID_KEY", 0L);
		PrefUtils.saveStringToPrefs(getActivity(), "PREFS_SOCIAL_MEDIA", null);
		PrefUtils.saveStringToPrefs(getActivity(), "PREFS_SOCIAL_MEDIA_ID", null);
		PrefUtils.saveStringToPrefs(getActivity(), "PREFS_SOCIAL_MEDIA_NAME", null);
		PrefUtils.saveStringToPrefs(getActivity(), "PREFS_SOCIAL_MEDIA_EMAIL", null);

		startActivity(new Intent(getActivity().getApplicationContext(), LoginActivity.class));
		getActivity().finish();
	}

	/**
	 * My titles and Recommended are highlighted one at a time: each show method colours its own
	 * label with the primary colour and resets the other to dark grey.
	 */
	public void highlightMyTitles(){
		myTitles.setTextColor(getResources().getColor(R.color.primaryColor));
	}

	public void unHighlightMyTitles(){
		myTitles.setTextColor(Color.DKGRAY);
	}

	public void highlightRecommended(){
		recommended.setTextColor(getResources().getColor(R.color.primaryColor));
	}

	public void unHighlightRecommended(){
		recommended.setTextColor(Color.DKGRAY);
	}

	@Override
	public void result(Categories categories) {
		if (categories != null) {
			updateChildGroupData(categories);
		}
	}
}
