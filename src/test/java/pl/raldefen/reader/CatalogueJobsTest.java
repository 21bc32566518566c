/*
 * Drives the main title grid, the drawer, the catalogue, search, settings, help and the cover
 * cache through their screens, against server data whose titles and categories the assertions
 * name. Most tests log in through the login screen. The helpers wait on adapter counts and holder
 * types rather than on time, and read rows through holders: position 0 of a list is a header row
 * and items start at 1. Going offline means clearing the active network in Robolectric's
 * connectivity shadow. Drawer and preference taps idle the main looper so their effects are done
 * before the next assertion.
 */
package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.raldefen.reader.activity.SearchActivity;
import pl.raldefen.reader.activity.SettingsActivity;
import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.WebViewActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.IssueTitle;
import pl.raldefen.reader.model.Title;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.PrefUtils;
import pl.raldefen.reader.viewHolder.CoverViewHolder;
import pl.raldefen.reader.viewHolder.EmptyViewHolder;
import pl.raldefen.reader.viewHolder.IssueViewHolder;

/** Main screen, catalogue, search, settings and the help page. */
public class CatalogueJobsTest extends ReaderTestCase {

    /**
     * The recommended titles in the order the grid must show them. grid() waits for this many
     * cells plus the header row.
     */
    private static final List<String> RECOMMENDED = List.of("Gazeta Poranna", "Gazeta Górska", "Gazeta Sportowa",
            "Gazeta Kulturalna", "Tygodnik Podróży", "Świat Techniki");

    // A user with no titles starts on "Polecane"; back asks before leaving
    @Test
    public void userWithoutTitlesSeesRecommendedAndBackAsksToExit() {
        // logIn returns the main screen's controller; get() gives the live activity.
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        RecyclerView grid = grid(main, RECOMMENDED.size());
        assertEquals("Polecane", header(grid));
        assertEquals(RECOMMENDED, names(grid));

        // The exit question is a platform AlertDialog, so it is read through ShadowAlertDialog.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_onExit), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are delivered as messages on the main looper, so it is idled before
        // checking that the screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    // The guest starts on "Polecane"; the drawer lists the server's categories and
    // opens one, whose titles come in two pages
    @Test
    public void drawerListsCategoriesAndOpensOneInTwoPages() {
        launch();
        // The guest link is tapped directly because this class's logIn always types credentials.
        next(LoginActivity.class).findViewById(R.id.workAsGuestTextView).performClick();
        TitleActivity main = next(TitleActivity.class);
        assertEquals(RECOMMENDED, names(grid(main, RECOMMENDED.size())));

        // opened at once: the drawer's slide animation doesn't run here
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertEquals("Online", text(main, R.id.status));
        assertEquals(main.getString(R.string.notLogged), text(main, R.id.username));
        ExpandableListView drawer = main.findViewById(R.id.drawerList);
        // The first group's three categories come from the server; waiting on that count keeps the
        // label checks from reading an empty group.
        waitUntil("categories", () -> drawer.getExpandableListAdapter().getChildrenCount(0) == 3);
        assertEquals(List.of("E-wydania", "Ustawienia", "Pomoc", "Zaloguj się"), groups(drawer));
        assertEquals(List.of("Dzienniki", "Tygodniki", "Miesięczniki"), children(drawer, 0));

        // First the group is expanded, then its first category, "Dzienniki", is tapped.
        click(drawer, 0, -1);
        click(drawer, 0, 0);
        // Ten titles are the first page. Scrolling to the end requests the second page, which
        // brings the total to twelve.
        RecyclerView grid = grid(main, 10);
        assertEquals("Dzienniki", header(grid));
        scrollToEnd(grid);
        grid(main, 12);
        List<String> names = names(grid);
        // Twelve distinct names show that the second page added new titles and did not repeat the
        // first.
        assertEquals(12, names.stream().distinct().count());
        assertTrue(names.containsAll(List.of("Gazeta Poranna", "Dziennik Północy", "Kurier Wschodni")));
    }

    // Another order picked in the settings reloads the shown category in that order
    @Test
    public void sortingChangesTheOrderOfACategory() {
        ActivityController<TitleActivity> controller = logIn("ewa@example.com", "ewa789");
        TitleActivity main = controller.get();
        ExpandableListView drawer = openFirstCategory(main);
        // by default the newest issues first
        RecyclerView grid = grid(main, 10);
        // Default order: positions 1 and 2 hold the first two titles.
        assertEquals("Gazeta Wieczorna", name(grid, 1));
        assertEquals("Gazeta Poranna", name(grid, 2));

        // Group 1 opens the settings. The main screen is paused and stopped as it would be under
        // the settings screen.
        click(drawer, 1, -1);
        controller.pause().stop();
        // The settings screen is built from the intent the drawer tap started.
        ActivityController<SettingsActivity> settings = open(SettingsActivity.class);
        clickPreference(settings.get(), "PREFS_SORTING");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fourth entry of the sorting list is picked, and the stored preference has to be its
        // index, 3.
        dialog.getListView().performItemClick(null, 3, 3);
        assertEquals(Integer.valueOf(3), PrefUtils.getFromPrefs(app(), "PREFS_SORTING", 0));
        settings.pause().stop().destroy();
        // Restart and resume repeat a return from the settings; the shown category must then
        // reload in the new order.
        controller.restart().resume();

        // The grid is looked up on every poll because the reload may replace it.
        waitUntil("the list in the new order", () -> name(grid(main, 10), 1).equals("Kurier Wschodni"));
        assertEquals("Kurier Nadmorski", name(grid(main, 10), 2));
        assertEquals("Dzienniki", header(grid(main, 10)));
    }

    // Online search shows the hits page by page; a word that matches nothing shows no titles
    @Test
    public void searchFindsTitlesOnTwoPagesAndNothingForAnUnknownWord() {
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        grid(main, RECOMMENDED.size());
        // Submitting the query online opens the search screen.
        searchView(main).setQuery("gazeta", true);
        SearchActivity search = next(SearchActivity.class);
        RecyclerView grid = search.findViewById(R.id.recycler_view);
        // waitForItems adds the header row, so ten items means an adapter count of 11.
        waitForItems(grid, 10);
        scrollToEnd(grid);
        waitForItems(grid, 12);
        List<String> names = names(grid);
        assertEquals(12, names.stream().distinct().count());
        assertTrue(names.stream().allMatch(name -> name.startsWith("Gazeta ")));

        // The second query is submitted from the search screen itself. No hits leave the header
        // plus a single empty-state row.
        searchView(search).setQuery("zzyzx", true);
        waitUntil("no hits", () -> grid.getAdapter().getItemCount() == 2
                && holder(grid, 1) instanceof EmptyViewHolder);
    }

    // Offline, the search field filters the shown list and clearing it brings the list back
    @Test
    public void offlineFilterNarrowsTheShownList() {
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        RecyclerView grid = grid(main, RECOMMENDED.size());
        goOffline();
        searchView(main).setQuery("tygodnik", true);
        waitUntil("the filtered list", () -> names(grid).equals(List.of("Tygodnik Podróży")));
        // No activity was started, so offline the query filters the grid in place instead of
        // opening search.
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);

        // An empty query that is not submitted brings back the full list.
        searchView(main).setQuery("", false);
        waitUntil("the whole list", () -> names(grid).equals(RECOMMENDED));
    }

    // Offline: titles and categories of the catalogue don't open; the app says it is offline
    @Test
    public void offlineTheCatalogueDoesNotOpen() {
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        RecyclerView grid = grid(main, RECOMMENDED.size());
        ExpandableListView drawer = main.findViewById(R.id.drawerList);
        // The categories are loaded before going offline, so the refused drawer tap is refused
        // because of the missing network and not because the group is empty.
        waitUntil("categories", () -> drawer.getExpandableListAdapter().getChildrenCount(0) == 3);
        goOffline();
        holder(grid, 1).itemView.performClick();
        assertEquals(main.getString(R.string.offline_mode), ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes sure the next assertion sees a toast raised by the drawer tap
        // itself.
        ShadowToast.reset();
        click(drawer, 0, -1);
        assertEquals(main.getString(R.string.offline_mode), ShadowToast.getTextOfLatestToast());
        assertFalse(drawer.isGroupExpanded(0));
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);
    }

    // A catalogue title lists its issues in pages; an issue opens its details
    @Test
    public void catalogueTitleOpensItsIssues() {
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        RecyclerView grid = grid(main, RECOMMENDED.size());
        // Position 1 is the first recommended title; its intent must carry title id 101.
        holder(grid, 1).itemView.performClick();
        IssueCatalogueActivity issues = next(IssueCatalogueActivity.class);
        assertEquals(101L, issues.getIntent().getLongExtra("title_id", 0));
        RecyclerView list = issues.findViewById(R.id.recycler_view);
        waitForItems(list, 10);
        IssueViewHolder first = (IssueViewHolder) holder(list, 1);
        assertEquals("Gazeta Poranna", first.name.getText().toString());
        assertEquals("12/2025", text(first.itemView, R.id.number));
        // The price pattern accepts either a dot or a comma as the decimal separator.
        assertTrue(text(first.itemView, R.id.price).matches("3[.,]50 zł"));
        scrollToEnd(list);
        waitForItems(list, 12);
        // Position 12 is the last issue of the second page.
        assertEquals("1/2025", text(holder(list, 12).itemView, R.id.number));

        holder(list, 1).itemView.performClick();
        // The details intent carries the whole Issue parcel, not just its id.
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        Issue newest = details.getParcelableExtra("issue_tag");
        assertEquals(Long.valueOf(10112), newest.getIssueId());
        // an issue of the second page is sold with the same subscriptions as one of the first
        holder(list, 12).itemView.performClick();
        Issue oldest = shadowOf(app()).getNextStartedActivity().getParcelableExtra("issue_tag");
        assertTrue(newest.getSubscriptions().size() > 1);
        assertEquals(newest.getSubscriptions().size(), oldest.getSubscriptions().size());
    }

    // The settings open from the drawer and keep a changed value
    @Test
    public void settingsOpenAndKeepAChangedValue() {
        ActivityController<TitleActivity> controller = logIn("ewa@example.com", "ewa789");
        TitleActivity main = controller.get();
        grid(main, RECOMMENDED.size());
        ExpandableListView drawer = main.findViewById(R.id.drawerList);
        click(drawer, 1, -1);
        controller.pause().stop();
        ActivityController<SettingsActivity> settings = open(SettingsActivity.class);
        // The toast names the changed setting, and the lock turns the settings screen itself to
        // portrait at once.
        clickPreference(settings.get(), "PREFS_LOCK_SCREEN");
        assertEquals("Zmieniono ustawienie \"Blokada orientacji ekranu\"", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.get().getRequestedOrientation());
        settings.pause().stop().destroy();
        controller.restart().resume();
        // The main screen must take on the lock after it resumes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

        // Opening the settings again must show the box still ticked, read from the fragment's
        // preference.
        click(drawer, 1, -1);
        SettingsActivity again = next(SettingsActivity.class);
        assertTrue(((CheckBoxPreference) settingsFragment(again).findPreference("PREFS_LOCK_SCREEN")).isChecked());
    }

    // From the drawer: help opens the help page
    @Test
    public void helpOpensTheHelpPage() {
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        click(main.findViewById(R.id.drawerList), 2, -1);
        WebViewActivity help = next(WebViewActivity.class);
        // The CONTENT extra selects the help page, and the web view's last loaded URL must ask for
        // it.
        assertEquals("HELP", help.getIntent().getStringExtra("CONTENT"));
        WebView page = help.findViewById(R.id.registration_web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("page=help"));
    }

    // Logout clears the stored login and returns to the login screen, also at the next start
    @Test
    public void logoutReturnsToTheLoginScreen() {
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        assertEquals("ewa@example.com", text(main, R.id.username));
        // The fourth drawer group is the login entry; for a logged-in user, tapping it logs out.
        click(main.findViewById(R.id.drawerList), 3, -1);
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(ApplicationUtils.isLogged(app()));

        // A new launch must land on the login screen again, so no stored login is left.
        launch();
        next(LoginActivity.class);
    }

    // Library covers are downloaded, shown and kept on disk; the kept file is used next time
    @Test
    public void coversAreDownloadedAndCached() throws IOException {
        TitleActivity main = logIn("jan@example.com", "tajne123").get();
        RecyclerView grid = grid(main, 10);
        // coverWidth stays 0 until a bitmap is shown with the progress bar gone.
        waitUntil("the first cover", () -> coverWidth(grid, 1) > 0);
        // Searches the newspapers folder, including subfolders, for files with the extension
        // "cover".
        List<File> covers = new ArrayList<>(FileUtils.listFiles(
                new File(ApplicationUtils.getNewspapersPath(app())), new String[]{"cover"}, true));
        assertFalse(covers.isEmpty());
        assertTrue(covers.get(0).getName().matches("i\\d+_\\d+\\.cover"));

        // what is kept on disk is what the list shows the next time
        Bitmap kept = Bitmap.createBitmap(7, 9, Bitmap.Config.ARGB_8888);
        // Every cached file is overwritten with a 7×9 PNG, so a cover 7 pixels wide can only have
        // come from disk and not from a new download.
        for (File cover : covers) {
            try (FileOutputStream out = new FileOutputStream(cover)) {
                kept.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Tapping "My titles" builds a new grid. Waiting for a different view instance makes sure
        // the width check reads the new list.
        click(main.findViewById(R.id.drawerList), -1, -1);
        waitUntil("a new list", () -> main.findViewById(R.id.history_recycler_view) != grid);
        RecyclerView again = grid(main, 10);
        waitUntil("the kept cover", () -> coverWidth(again, 1) == 7);
    }

    // A category filtered offline loads its next page again once the filter is cleared
    @Test
    public void clearedFilterLetsTheCategoryLoadItsNextPage() {
        TitleActivity main = logIn("ewa@example.com", "ewa789").get();
        openFirstCategory(main);
        RecyclerView grid = grid(main, 10);
        // The current network info is saved before going offline so it can be put back later.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        goOffline();
        searchView(main).setQuery("gazeta", true);
        // Fewer than 11 items means fewer than ten titles next to the header, so the filter has
        // dropped titles, and all that remain must match.
        waitUntil("the filtered list", () -> grid.getAdapter().getItemCount() < 11
                && names(grid).stream().allMatch(name -> name.startsWith("Gazeta ")));

        // Back online with the filter cleared, scrolling must still load page two and reach twelve
        // titles.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        searchView(main).setQuery("", false);
        scrollToEnd(grid(main, 10));
        grid(main, 12);
    }

    // Offline, the search field also finds the titles of the second page of "My titles"
    @Test
    public void offlineFilterCoversLaterPagesOfMyTitles() {
        TitleActivity main = logIn("jan@example.com", "tajne123").get();
        scrollToEnd(grid(main, 10));
        RecyclerView grid = grid(main, 12);
        // The query is the last title, which came with page two.
        String last = name(grid, 12);
        goOffline();
        searchView(main).setQuery(last, true);
        waitUntil("the title of page two", () -> names(grid).equals(List.of(last)));
    }

    // An issue or a title sent without its optional page count, flag or cover extension
    // still goes into an intent and names its cover
    @Test
    public void itemsWithoutOptionalPartsParcelAndNameTheirCovers() throws Exception {
        // Simple XML's Persister reads the short-tag documents. The issue has no page count and no
        // cover extension.
        Persister xml = new Persister();
        Issue issue = xml.read(Issue.class, "<i><ii>10101</ii><nu>1/2025</nu><it>101</it><tn>Gazeta Poranna</tn>"
                + "<rd>02.01.2025</rd><w>true</w><im>i10101</im><sd>1</sd></i>");
        // The issue is written to a Parcel and read back, with the read position reset to 0 first.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(issue, 0);
        parcel.setDataPosition(0);
        Issue parcelled = parcel.readParcelable(Issue.class.getClassLoader());
        assertEquals("1/2025", parcelled.getNumber());
        // The missing page count must stay null after the round trip rather than become 0.
        assertNull(parcelled.getPageNumber());
        assertEquals("i10101", issue.getCoverNameWithoutExtension());

        Title title = xml.read(Title.class, "<title><it>101</it><tn>Gazeta Poranna</tn><tc>5</tc></title>");
        // A title without the flag must read as false.
        assertFalse(title.isNetia());
        IssueTitle recommended = xml.read(IssueTitle.class, "<issue><id_title>101</id_title><image>t101</image></issue>");
        assertEquals("t101", recommended.getCoverNameWithoutExtension());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in through the login screen and returns the main screen the app opens. */
    private static ActivityController<TitleActivity> logIn(String user, String password) {
        // Each call starts the app again and types the given credentials. A guest needs its own
        // path, as in the drawer test.
        launch();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.userEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return open(TitleActivity.class);
    }

    /** Like next(), but hands back the controller so the test can pause and resume the screen. */
    private static <T extends Activity> ActivityController<T> open(Class<T> expected) {
        // peek leaves the intent queued during the wait; get then takes it. The class name is
        // checked before building, so the wrong screen fails with both names shown.
        waitUntil("a started activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the started intent gives the new screen the extras the app sent it.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Opens the first category of the drawer's first group from the main screen's recommended list. */
    private static ExpandableListView openFirstCategory(TitleActivity main) {
        // The recommended grid is awaited first, so the main screen has loaded before the drawer
        // is used.
        grid(main, RECOMMENDED.size());
        ExpandableListView drawer = main.findViewById(R.id.drawerList);
        waitUntil("categories", () -> drawer.getExpandableListAdapter().getChildrenCount(0) == 3);
        click(drawer, 0, -1);
        click(drawer, 0, 0);
        return drawer;
    }

    /** The title grid of the main screen once it shows the given number of titles. */
    private static RecyclerView grid(TitleActivity main, int titles) {
        // The adapter must hold the titles plus the header row, and position 1 must be a cover
        // cell, not an empty or loading row.
        waitUntil(titles + " titles", () -> {
            RecyclerView grid = main.findViewById(R.id.history_recycler_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() == titles + 1
                    && holder(grid, 1) instanceof CoverViewHolder;
        });
        // Looked up again after the wait, because the grid view may have been replaced meanwhile.
        return main.findViewById(R.id.history_recycler_view);
    }

    private static void waitForItems(RecyclerView list, int items) {
        // Any row except the empty-state holder is accepted at position 1, so issue rows count as
        // well.
        waitUntil(items + " items", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == items + 1
                && !(holder(list, 1) instanceof EmptyViewHolder));
    }

    /** The names of all shown titles or issues, scrolling through the list. */
    private static List<String> names(RecyclerView list) {
        // Position 0 is the header, so counting starts at 1, and rows that are not cover cells are
        // skipped.
        List<String> names = new ArrayList<>();
        for (int position = 1; position < list.getAdapter().getItemCount(); position++) {
            RecyclerView.ViewHolder row = holder(list, position);
            if (row instanceof CoverViewHolder) {
                names.add(((CoverViewHolder) row).name.getText().toString());
            }
        }
        holder(list, 0);
        return names;
    }

    /** Width of the cover a grid cell shows, 0 while it has none. */
    private static int coverWidth(RecyclerView grid, int position) {
        CoverViewHolder cell = (CoverViewHolder) holder(grid, position);
        // TitleViewHolder.loadData clears the bitmap and shows the progress bar, so a reused cell
        // reads 0 until its new cover is in place.
        return cell.cover.getDrawable() instanceof BitmapDrawable && cell.progressBar.getVisibility() == View.GONE
                ? ((BitmapDrawable) cell.cover.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static String name(RecyclerView list, int position) {
        return ((CoverViewHolder) holder(list, position)).name.getText().toString();
    }

    private static String header(RecyclerView list) {
        // The header is row 0, and its title view holds the list's heading.
        return text(holder(list, 0).itemView, R.id.title);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static SearchView searchView(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search item belongs to the toolbar menu, which may not be built yet when the screen
        // opens, so the lookup waits for it.
        waitUntil("the search field", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static List<String> groups(ExpandableListView drawer) {
        List<String> labels = new ArrayList<>();
        for (int g = 0; g < drawer.getExpandableListAdapter().getGroupCount(); g++) {
            // A null convert view makes the adapter build a fresh row for each group, and its
            // label is read from that row.
            labels.add(text(drawer.getExpandableListAdapter().getGroupView(g, false, null, drawer), R.id.item_name));
        }
        return labels;
    }

    private static List<String> children(ExpandableListView drawer, int group) {
        List<String> labels = new ArrayList<>();
        for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(group); c++) {
            labels.add(text(drawer.getExpandableListAdapter().getChildView(group, c, false, null, drawer), R.id.item_name));
        }
        return labels;
    }

    /**
     * Taps a drawer row: a group (child -1), a category, or with group -1 the "My titles" entry.
     */
    private static void click(ExpandableListView drawer, int group, int child) {
        // A negative group stands for the "My titles" entry, which sits outside the expandable
        // list and is found from the root view.
        if (group < 0) {
            drawer.getRootView().findViewById(R.id.myTitles).performClick();
        } else {
            // A child of -1 means the group row itself. The packed position is turned into a flat
            // list position, which already counts the rows of any expanded group.
            long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                    : ExpandableListView.getPackedPositionForChild(group, child);
            drawer.performItemClick(null, drawer.getFlatListPosition(packed), 0);
        }
        // The tap's effects are queued on the main looper, so it is idled before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragment settingsFragment(SettingsActivity settings) {
        // The settings use the platform PreferenceFragment, so it is found through
        // getFragmentManager and not through the support library.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    /** Taps the settings row of a preference. */
    private static void clickPreference(SettingsActivity settings, String key) {
        PreferenceFragment fragment = settingsFragment(settings);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The row is found by identity against the fragment's Preference object, and a row view is
        // built so the click reaches the list as a real tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key that is not in the list throws, so a renamed preference fails the test instead of
        // passing silently.
        throw new AssertionError("no preference " + key);
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app's offline checks see here.
        // clearedFilterLetsTheCategoryLoadItsNextPage puts the saved network back itself.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }
}
