package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrator.android.pdfviewer.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.raldefen.reader.activity.SettingsActivity;
import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueHistoryActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.database.issue.IIssueDao;
import pl.raldefen.reader.fragment.HistoryFragment;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.PrefUtils;
import pl.raldefen.reader.viewHolder.CoverViewHolder;

/** The user's library, its database and files. */
public class LibraryJobsTest extends ReaderTestCase {

    /** jan@example.com's user id on the server and in the local database. */
    private static final long JAN = 1L;

    // A user who owns titles starts on "My titles", which comes in two pages and is stored
    @Test
    public void userWithTitlesSeesMyTitlesInTwoPages() {
        TitleActivity main = logIn().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.title_content_fragment) instanceof HistoryFragment);
        RecyclerView grid = grid(main, 10);
        assertEquals("Moje tytuły", text(holder(grid, 0).itemView, R.id.title));
        scrollToEnd(grid);
        List<String> names = names(grid(main, 12));
        assertEquals(12, names.stream().distinct().count());
        assertTrue(names.containsAll(List.of("Gazeta Poranna", "Dziennik Północy", "Gazeta Wieczorna")));
        assertEquals(12, DbTools.getTitleDao(app()).getTitlesByUserId(JAN).size());
    }

    // A library title lists the user's issues of it, newest first, and keeps them
    @Test
    public void libraryTitleListsItsIssues() {
        TitleActivity main = logIn().get();
        RecyclerView grid = grid(main, 10);
        holder(grid, names(grid).indexOf("Gazeta Poranna") + 1).itemView.performClick();
        IssueHistoryActivity issues = next(IssueHistoryActivity.class);
        assertEquals(101L, issues.getIntent().getLongExtra("title_id", 0));
        RecyclerView list = issues.findViewById(R.id.recycler_view);
        waitForItems(list, 3);
        assertEquals(List.of("12/2025", "11/2025", "10/2025"), numbers(list));
        View row = holder(list, 1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.popupMenuButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.downloaded).getVisibility());
        assertEquals(3, DbTools.getIssueDao(app()).getIssuesByTitleIdAndUserId(JAN, 101L).size());
    }

    // Offline: the library issues come from the database; one not downloaded doesn't open
    @Test
    public void offlineLibraryIssuesComeFromTheDatabase() {
        signIn();
        openLibraryTitle(3);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecyclerView list = openLibraryTitle(3);
        assertEquals(List.of("12/2025", "11/2025", "10/2025"), numbers(list));
        shadowOf(app()).clearNextStartedActivities();
        holder(list, 1).itemView.performClick();
        assertEquals(app().getString(R.string.noBaseXml), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);
    }

    // The row menu hides an issue and, with hidden issues shown, shows it again; both are kept
    @Test
    public void hidingAndShowingAnIssueIsKept() {
        signIn();
        RecyclerView list = openLibraryTitle(3);
        ListView menu = menu(holder(list, 1));
        assertEquals("Ukryj", item(menu, 0).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        waitForItems(list, 2);
        assertEquals(List.of("11/2025", "10/2025"), numbers(list));
        IIssueDao issues = DbTools.getIssueDao(app());
        assertTrue(issues.getIssueByIdAndUserId(10112L, JAN).getHidden());
        assertEquals(List.of("11/2025", "10/2025"), numbers(openLibraryTitle(2)));

        PrefUtils.saveBooleanToPrefs(app(), "PREFS_SHOW_HIDDEN", true);
        list = openLibraryTitle(3);
        View row = holder(list, 1).itemView;
        assertEquals(0.3f, row.getAlpha(), 0.001f);
        menu = menu(holder(list, 1));
        assertEquals("Pokaż", item(menu, 0).getTitle().toString());
        menu.performItemClick(null, 0, 0);
        assertEquals(1f, row.getAlpha(), 0.001f);
        assertFalse(issues.getIssueByIdAndUserId(10112L, JAN).getHidden());
    }

    // The row menu of a downloaded issue deletes its files and clears its stored flags
    @Test
    public void removingAnIssuesFilesDeletesThem() throws IOException {
        signIn();
        File files = downloadedIssue(101, 10112);
        RecyclerView list = openLibraryTitle(3);
        waitUntil("the downloaded label", () ->
                holder(list, 1).itemView.findViewById(R.id.downloaded).getVisibility() == View.VISIBLE);
        ListView menu = menu(holder(list, 1));
        waitUntil("the remove entry", () -> menu.getAdapter().getCount() == 2);
        assertEquals("Usuń pobrane pliki", item(menu, 1).getTitle().toString());
        menu.performItemClick(null, 1, 1);
        assertFalse(files.exists());
        assertEquals("Pliki wydania zostały usunięte", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, holder(list, 1).itemView.findViewById(R.id.downloaded).getVisibility());
        Issue stored = DbTools.getIssueDao(app()).getIssueByIdAndUserId(10112L, JAN);
        assertEquals(Boolean.FALSE, stored.getRead());
        assertEquals(Boolean.FALSE, stored.getDownloaded());
    }

    // With the server gone and no network, "My titles" comes from the local database
    @Test
    public void libraryShowsFromTheDatabaseWhenTheServerIsGone() throws IOException {
        TitleActivity main = logIn().get();
        scrollToEnd(grid(main, 10));
        RecyclerView shown = grid(main, 12);
        List<String> online = names(shown);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();
        try {
            main.findViewById(R.id.myTitles).performClick();
            waitUntil("a new list", () -> main.findViewById(R.id.history_recycler_view) != shown);
            RecyclerView grid = grid(main, 12);
            scrollToEnd(grid);
            idleFor(1000);
            List<String> offline = names(grid(main, 12));
            assertEquals(12, offline.size());
            assertTrue(offline.containsAll(online));
        } finally {
            restartServer();
        }
    }

    // When the connection drops while online, "My titles" comes from the local database
    @Test
    public void libraryShowsFromTheDatabaseWhenTheConnectionDrops() throws IOException {
        TitleActivity main = logIn().get();
        List<String> online = names(grid(main, 10));
        server.stop();
        try {
            main.findViewById(R.id.myTitles).performClick();
            waitUntil("local data", () -> app().getString(R.string.localData).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(names(grid(main, 10)).containsAll(online));
        } finally {
            restartServer();
        }
    }

    // With removal after a week chosen in the settings, the next start removes older issue files
    @Test
    public void oldIssueFilesAreRemovedAtStart() throws IOException {
        ActivityController<TitleActivity> main = logIn();
        File old = downloadedIssue(101, 10112);
        File recent = downloadedIssue(101, 10111);
        long tenDaysAgo = Calendar.getInstance().getTimeInMillis() - TimeUnit.DAYS.toMillis(10);
        for (File file : FileUtils.listFiles(old, null, true)) {
            assertTrue(file.setLastModified(tenDaysAgo));
        }

        ExpandableListView drawer = main.get().findViewById(R.id.drawerList);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)), 0);
        main.pause().stop();
        SettingsActivity settings = open(SettingsActivity.class).get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        ListView preferences = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
            if (preferences.getAdapter().getItem(i) == fragment.findPreference("PREFS_REMOVE_FILES")) {
                preferences.performItemClick(null, i, i);
            }
        }
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getListView().performItemClick(null, 0, 0);
        assertEquals(Integer.valueOf(0), PrefUtils.getFromPrefs(app(), "PREFS_REMOVE_FILES", 3));

        // the next start of the app, in a new process: nothing queued is left
        DownloadManager.getInstance().clearQueues();
        launch();
        waitUntil("the old issue removed", () -> !old.exists());
        assertTrue(new File(recent, "base.xml").exists());
    }

    // A hidden issue still shown dimmed leaves the list when it is drawn again after hidden
    // issues are set not to be shown
    @Test
    public void hiddenIssueLeavesTheListWhenRedrawn() {
        signIn();
        menu(holder(openLibraryTitle(3), 1)).performItemClick(null, 0, 0);
        PrefUtils.saveBooleanToPrefs(app(), "PREFS_SHOW_HIDDEN", true);
        Intent intent = new Intent(app(), IssueHistoryActivity.class).putExtra("title_id", 101L)
                .putExtra("cover_download", true);
        ActivityController<IssueHistoryActivity> screen = Robolectric.buildActivity(IssueHistoryActivity.class, intent).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler_view);
        waitForItems(list, 3);
        assertEquals(0.3f, holder(list, 1).itemView.getAlpha(), 0.001f);

        PrefUtils.saveBooleanToPrefs(app(), "PREFS_SHOW_HIDDEN", false);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        holder(list, 1).itemView.performClick();
        screen.pause().resume();
        waitForItems(list, 2);
        assertEquals(List.of("11/2025", "10/2025"), numbers(list));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs jan in through the login screen; the app then starts the main screen, opened here. */
    private static ActivityController<TitleActivity> logIn() {
        signIn();
        return open(TitleActivity.class);
    }

    /** Logs jan in through the login screen, leaving the main screen the app starts unopened. */
    private static void signIn() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.userEditText)).setText("jan@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("tajne123");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil("the main screen", () -> ApplicationUtils.isLogged(app())
                && shadowOf(app()).peekNextStartedActivity() != null);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> expected) {
        waitUntil("a started activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Opens the library issues of title 101 with the intent "My titles" builds for a tap. */
    private static RecyclerView openLibraryTitle(int issues) {
        Intent intent = new Intent(app(), IssueHistoryActivity.class).putExtra("title_id", 101L)
                .putExtra("cover_download", true);
        RecyclerView list = Robolectric.buildActivity(IssueHistoryActivity.class, intent).setup().get()
                .findViewById(R.id.recycler_view);
        waitForItems(list, issues);
        return list;
    }

    /** A fully downloaded issue on disk: its base.xml and the stored file of its one page. */
    private static File downloadedIssue(long titleId, long issueId) throws IOException {
        File directory = new File(ApplicationUtils.getNewspapersPath(app()), titleId + "/" + issueId);
        FileUtils.writeStringToFile(new File(directory, "base.xml"), "<pdf><document><page number=\"0\" symbolic=\"1\""
                + " page_pdf=\"p1.pdf\" min_url=\"p1.png\" min_width=\"92\" min_height=\"130\" width=\"600\""
                + " height=\"848\"/></document></pdf>", StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(directory, "p1.zpdf"), new byte[]{1, 2, 3});
        return directory;
    }

    /** Opens a row's menu and returns its list of entries. */
    private static ListView menu(RecyclerView.ViewHolder row) {
        row.itemView.findViewById(R.id.popupMenuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return find(shadowOf(app()).getLatestPopupWindow().getContentView());
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = find(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static MenuItem item(ListView menu, int position) {
        return (MenuItem) menu.getAdapter().getItem(position);
    }

    private static RecyclerView grid(TitleActivity main, int titles) {
        waitUntil(titles + " titles", () -> {
            RecyclerView grid = main.findViewById(R.id.history_recycler_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() == titles + 1
                    && holder(grid, 1) instanceof CoverViewHolder;
        });
        return main.findViewById(R.id.history_recycler_view);
    }

    private static void waitForItems(RecyclerView list, int items) {
        waitUntil(items + " items", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == items + 1);
    }

    /** The names of all shown titles, scrolling through the list. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int position = 1; position < list.getAdapter().getItemCount(); position++) {
            names.add(((CoverViewHolder) holder(list, position)).name.getText().toString());
        }
        return names;
    }

    private static List<String> numbers(RecyclerView list) {
        List<String> numbers = new ArrayList<>();
        for (int position = 1; position < list.getAdapter().getItemCount(); position++) {
            numbers.add(text(holder(list, position).itemView, R.id.number));
        }
        return numbers;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets the app run for a while when there is nothing to wait for. */
    private static void idleFor(long millis) {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        waitUntil("time to pass", () -> System.nanoTime() > end);
    }
}
