/*
 * Runs the reader end to end under Robolectric against the test server. It covers issue details,
 * the sample and its buy page, the full reader opened from the library, page files stored
 * encrypted for the device, thumbnails, articles, links, the last page read, the advertisement,
 * landscape spreads, failure paths with the server stopped, and the background download service
 * and prefetch. Most reader tests start from openOwnedIssue, which logs jan in, clicks through My
 * titles and the title's issue list, and returns the reader's controller once page 0 has an open
 * document. Waiting goes through settle, which advances the main looper clock in 40 ms steps
 * inside waitUntil, because drawing, animations and tap timeouts need clock time. Files are found
 * through FileTools and ApplicationUtils paths for TITLE and ISSUE, and pages() parses the stored
 * base.xml to list them. Tests that stop the server restart it in finally, so later tests find it
 * running.
 */
package pl.raldefen.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.radaee.pdf.Document;
import com.renrator.android.pdfviewer.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pl.raldefen.reader.activity.PDFReaderActivity;
import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueCatalogueActivity;
import pl.raldefen.reader.activity.issueCatalogue.IssueHistoryActivity;
import pl.raldefen.reader.activity.issueDatails.IssueDetailsActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.backgroundDownload.BackgroundDownloadService;
import pl.raldefen.reader.database.DaoMaster;
import pl.raldefen.reader.database.issue.IssueDao;
import pl.raldefen.reader.fragment.CoverFragment;
import pl.raldefen.reader.fragment.pagefragment.BuyPageFragment;
import pl.raldefen.reader.fragment.pagefragment.PageFragment;
import pl.raldefen.reader.model.Issue;
import pl.raldefen.reader.model.Link;
import pl.raldefen.reader.model.Page;
import pl.raldefen.reader.model.Pdf;
import pl.raldefen.reader.task.GetBaseXmlTask;
import pl.raldefen.reader.task.GetIssueDetailsTask;
import pl.raldefen.reader.task.GetSampleBaseXmlTask;
import pl.raldefen.reader.utils.ApplicationUtils;
import pl.raldefen.reader.utils.CoverCache;
import pl.raldefen.reader.utils.DbTools;
import pl.raldefen.reader.utils.Encoder;
import pl.raldefen.reader.utils.FileTools;
import pl.raldefen.reader.utils.PrefUtils;
import pl.raldefen.reader.view.ReaderView;

/** Issue details, sample and full reader, background download and prefetch, and a library issue's tap. */
public class ReaderJobsTest extends ReaderTestCase {

    /**
     * The owned title and issue under test; file paths, database lookups and direct server calls
     * below all use this pair.
     */
    private static final long TITLE = 101, ISSUE = 10112;

    /** Like waitUntil, but lets the clock run so frames, animations and tap timeouts happen too. */
    private static void settle(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // The clock moves before each check, so work posted with a delay is run before the
            // condition is tested on that poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            return condition.getAsBoolean();
        });
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> expected) {
        // Waits for any started activity, then asserts it is the expected class, so an unexpected
        // screen fails here instead of being built.
        waitUntil(expected.getSimpleName(), () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds the activity from the intent the app actually sent and runs setup, which takes it
        // through create, start and resume; the controller is returned so tests can later pause,
        // stop, destroy or recreate it.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private static TitleActivity logIn(String user, String password) {
        launch();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.userEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return next(TitleActivity.class);
    }

    /** The list item that shows the text, once the list has laid it out. */
    private static View item(RecyclerView list, int textId, String text) {
        // Only children currently attached to the list are searched, so an item that has not been
        // laid out yet, or has scrolled off, gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            // contentEquals compares characters, so a styled or spannable text still matches the
            // plain string.
            if (view != null && text.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void clickWhenShown(Activity activity, int listId, int textId, String text) {
        // The list itself may not exist yet, so both the list and the item are checked on each
        // poll.
        settle(text, () -> {
            RecyclerView list = activity.findViewById(listId);
            return list != null && item(list, textId, text) != null;
        });
        // The item is looked up again after waiting, and performClick calls the item view's own
        // click listener.
        item(activity.findViewById(listId), textId, text).performClick();
    }

    /** jan: My titles, the title, its issue 12/2025: base.xml first, then the reader. */
    private static ActivityController<PDFReaderActivity> openOwnedIssue() {
        TitleActivity main = logIn("jan@example.com", "tajne123");
        // The title in the library list opens its issue history, and the issue 12/2025 there opens
        // the reader, after base.xml has been fetched.
        clickWhenShown(main, R.id.history_recycler_view, R.id.name, "Gazeta Poranna");
        IssueHistoryActivity history = next(IssueHistoryActivity.class);
        clickWhenShown(history, R.id.recycler_view, R.id.number, "12/2025");
        ActivityController<PDFReaderActivity> reader = open(PDFReaderActivity.class);
        // Waiting until page 0 has an open document is the precondition every caller relies on.
        settle("first page", () -> readerView(reader.get(), 0) != null);
        return reader;
    }

    private static PageFragment pageFragment(Activity reader, int item) {
        // The pager lives inside the reader's content fragment, so its pages sit in that
        // fragment's child fragment manager.
        Fragment content = ((PDFReaderActivity) reader).getSupportFragmentManager().findFragmentById(R.id.reader_content_fragment);
        // A FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<item id>",
        // and item ids default to positions, so position 3 finds the fragment for item 3; the
        // result is null when that position has no fragment.
        return (PageFragment) content.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.issuePageViewPager + ":" + item);
    }

    /** The item's page view once its document is open, else null. */
    private static ReaderView readerView(Activity reader, int item) {
        PageFragment page = pageFragment(reader, item);
        // Either a fragment without a view, or a view without a ReaderView, gives null instead of
        // throwing.
        ReaderView view = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.readerView);
        // A ReaderView counts only once PDFGetDoc is non-null, so callers polling this wait for
        // the document to open, not just for the view.
        return view != null && view.PDFGetDoc() != null ? view : null;
    }

    private static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.issuePageViewPager);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 40 ms apart, with the same down time, form a single short
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 600 ms lets any delayed tap handling run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void tapItem(RecyclerView list, int position) {
        // The holder must already be laid out, or this throws; callers settle on
        // findViewHolderForAdapterPosition first.
        View child = list.findViewHolderForAdapterPosition(position).itemView;
        // The tap goes to the list, at the item's centre in the list's coordinates, so it passes
        // through the list's touch handling rather than performClick. For an item spanning left 0
        // to 200 and top 100 to 180, the tap lands at (100, 140).
        tap(list, child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f);
    }

    private static List<Page> pages() throws Exception {
        File base = new File(FileTools.getBaseXmlPath(app(), TITLE, ISSUE, false));
        // Reads the full issue's base.xml (false picks the non-sample path) with Simple XML and
        // returns the page list in document order.
        return new Persister().read(Pdf.class, base).getDocument().getPages();
    }

    private static File issueDir() {
        // The directory holding all stored files of the issue; download tests delete it and check
        // whether it comes back.
        return new File(ApplicationUtils.getNewspapersPath(app()) + TITLE + "/" + ISSUE);
    }

    private static boolean allFilesStored() throws Exception {
        // True only when every page has both its PDF and its thumbnail on disk; an empty page list
        // also gives true.
        for (Page page : pages()) {
            if (!new File(page.getPagePath(TITLE, ISSUE, false, app())).exists()
                    || !new File(page.getThumbPath(TITLE, ISSUE, app())).exists()) {
                return false;
            }
        }
        return true;
    }

    private static boolean uncheckedAllFilesStored() {
        try {
            // Any exception, such as a missing or half-written base.xml, counts as not stored yet,
            // so this can be polled from settle.
            return allFilesStored();
        } catch (Exception e) {
            return false;
        }
    }

    /** A stored page is no PDF, yet reads back as the server's file with this device's key. */
    private static void assertStoredEncrypted(Page page) throws Exception {
        // The page is fetched straight from the server's web service, blocking, to have the
        // unencrypted original to compare against.
        byte[] served = ReaderApplication.webService.getPdfPage(ISSUE, page.pagePdfFileName).blockingGet().body().bytes();
        File stored = new File(page.getPagePath(TITLE, ISSUE, false, app()));
        // The first five bytes are read as ISO-8859-1, one character per byte; the served copy
        // must start with the PDF header and the stored file must not.
        assertTrue(new String(served, 0, 5, ISO_8859_1).startsWith("%PDF"));
        assertFalse(new String(FileUtils.readFileToByteArray(stored), 0, 5, ISO_8859_1).startsWith("%PDF"));
        // Decrypting the stored file with the Encoder for "device-1" must give back the served
        // bytes, once the parts the server regenerates are blanked out.
        assertEquals(undated(served), undated(Encoder.getInstance("device-1").decrypt(stored)));
    }

    /** The server makes each page afresh: its dates and file id differ between two fetches. */
    private static String undated(byte[] pdf) {
        // ISO-8859-1 maps each byte to one character, so binary content survives the comparison.
        // Each date string "(D:...)" becomes "()", and the /ID array becomes "/ID[]"; (?s) lets
        // the lazy match cross line breaks and stop at the first "]". For example, "/ID [<ab>
        // <cd>]" becomes "/ID[]".
        return new String(pdf, ISO_8859_1).replaceAll("\\(D:[^)]*\\)", "()").replaceAll("(?s)/ID ?\\[.*?\\]", "/ID[]");
    }

    private static Issue storedIssue() {
        // The issue's row for the user logged in now, or null once that row has been deleted.
        return DbTools.getIssueDao(app()).getIssueByIdAndUserId(ISSUE, ApplicationUtils.getLoggedUserId(app()));
    }

    // Details of two issues, one opened by id as a push does, one from a title's issue list
    @Test
    public void issueDetailsShowTheirData() {
        logIn("ewa@example.com", "ewa789");
        // Only the issue id is given, as a push would give it, so the screen must load everything
        // else itself.
        Intent push = new Intent(app(), IssueDetailsActivity.class).putExtra("issue_id_tag", ISSUE);
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, push).setup().get();
        // Both conditions are needed: the loader hides when the details arrive, and frag_3 appears
        // only once the recommended covers are added.
        settle("details", () -> details.findViewById(R.id.loader).getVisibility() == View.GONE
                && details.getSupportFragmentManager().findFragmentById(R.id.frag_3) != null);
        assertDetails(details, "17.01.2025", "8", "Wydawnictwo Poranek", "Wydanie piątkowe");
        assertEquals("Gazeta Poranna 12/2025", details.getSupportActionBar().getTitle().toString());

        // Title 201 is a second title with cover_download set; the issue 3/2025 in its list opens
        // the second details screen.
        Intent list = new Intent(app(), IssueCatalogueActivity.class).putExtra("title_id", 201L).putExtra("cover_download", true);
        IssueCatalogueActivity issues = Robolectric.buildActivity(IssueCatalogueActivity.class, list).setup().get();
        clickWhenShown(issues, R.id.recycler_view, R.id.number, "3/2025");
        IssueDetailsActivity second = next(IssueDetailsActivity.class);
        settle("recommended", () -> second.getSupportFragmentManager().findFragmentById(R.id.frag_1) != null);
        // A null description skips the description check, and the hidden in_this_number section
        // shows this issue has none.
        assertDetails(second, "13.01.2025", "10", "Fundacja Scena", null);
        assertEquals(View.GONE, second.findViewById(R.id.in_this_number).getVisibility());
    }

    // The recommended covers keep their titles when the details screen is made anew
    @Test
    public void recommendedCoversKeepTheirTitlesWhenRecreated() {
        logIn("ewa@example.com", "ewa789");
        Intent push = new Intent(app(), IssueDetailsActivity.class).putExtra("issue_id_tag", ISSUE);
        ActivityController<IssueDetailsActivity> details = Robolectric.buildActivity(IssueDetailsActivity.class, push).setup();
        // The test waits for the covers before recreating, so recreation has cover fragments to
        // restore.
        settle("recommended", () -> details.get().getSupportFragmentManager().findFragmentById(R.id.frag_3) != null);
        details.recreate();
        List<Fragment> covers = details.get().getSupportFragmentManager().getFragments();
        // Requiring at least one CoverFragment keeps the loop below from passing without checking
        // anything.
        assertTrue(covers.stream().anyMatch(fragment -> fragment instanceof CoverFragment));
        for (Fragment cover : covers) {
            if (cover instanceof CoverFragment) {
                // Each restored cover must still show a non-empty title after recreation.
                assertFalse(((TextView) cover.getView().findViewById(R.id.name)).getText().toString().isEmpty());
            }
        }
    }

    // With the connection gone, the details request ends with no issue and the sample
    // tells the user the download failed, instead of throwing
    @Test
    public void issueDetailsAndSampleWithTheServerGoneFail() throws Exception {
        logIn("ewa@example.com", "ewa789");
        Intent push = new Intent(app(), IssueDetailsActivity.class).putExtra("issue_id_tag", ISSUE);
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, push).setup().get();
        // Details are loaded while the server still runs, so only the two tasks started below meet
        // the stopped server.
        settle("details", () -> details.findViewById(R.id.loader).getVisibility() == View.GONE);
        server.stop();
        try {
            // get blocks for up to 30 seconds for the background result; a null issue means the
            // failed request ended normally.
            assertNull(new GetIssueDetailsTask(details, ISSUE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS));
            new GetSampleBaseXmlTask(details, TITLE, ISSUE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            String problem = app().getString(R.string.base_xml_download_problem);
            // The sample task reports its failure only as this toast, so the test waits for the
            // toast.
            settle("the download problem", () -> ShadowToast.showedToast(problem));
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // above fails.
            restartServer();
        }
    }

    private static void assertDetails(Activity details, String date, String pages, String publisher, String description) {
        assertEquals(date, ((TextView) details.findViewById(R.id.issueDate)).getText().toString());
        assertEquals(pages, ((TextView) details.findViewById(R.id.pageNumber)).getText().toString());
        assertEquals(publisher, ((TextView) details.findViewById(R.id.publisher)).getText().toString());
        // Passing null skips the description check, for issues that have no description.
        if (description != null) {
            assertTrue(((TextView) details.findViewById(R.id.description)).getText().toString().startsWith(description));
        }
        // The read button is expected to be visible on every details screen checked.
        assertEquals(View.VISIBLE, details.findViewById(R.id.read).getVisibility());
    }

    // The sample's pages, then its buy page
    @Test
    public void sampleOpensAndTurnsToItsBuyPage() {
        logIn("ewa@example.com", "ewa789");
        Intent push = new Intent(app(), IssueDetailsActivity.class).putExtra("issue_id_tag", ISSUE);
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, push).setup().get();
        settle("details", () -> details.findViewById(R.id.loader).getVisibility() == View.GONE);
        details.findViewById(R.id.read).performClick();
        // The read button on details starts the sample reader, which open checks by class.
        PDFReaderActivity reader = open(PDFReaderActivity.class).get();
        ViewPager pager = pager(reader);
        // Four items: three sample pages, then the buy page at position 3.
        assertEquals(4, pager.getAdapter().getCount());
        for (int item = 0; item < 3; item++) {
            // Each sample page is opened in turn, because a fragment exists only near the current
            // item.
            pager.setCurrentItem(item);
            int shown = item;
            settle("sample page " + item, () -> readerView(reader, shown) != null);
            // Each sample item holds a one-page document.
            assertEquals(1, readerView(reader, item).PDFGetDoc().GetPageCount());
        }
        pager.setCurrentItem(3);
        settle("buy page", () -> pageFragment(reader, 3) instanceof BuyPageFragment && pageFragment(reader, 3).getView() != null);
        TextView buy = pageFragment(reader, 3).getView().findViewById(R.id.continueReadingButton);
        // The buy button's text must contain the price with a comma as the decimal sign; the text
        // is also passed as the failure message.
        assertTrue(buy.getText().toString(), buy.getText().toString().contains("3,50"));
        // The sample's base.xml is kept in its own sample folder under the issue directory, apart
        // from the full base.xml.
        assertTrue(new File(ApplicationUtils.getNewspapersPath(app()) + TITLE + "/" + ISSUE + "/sample/base.xml").exists());
    }

    // An owned issue from the library; base.xml, marked read, its pages stored encrypted
    @Test
    public void ownedIssueOpensFromLibraryWithPagesStoredEncrypted() throws Exception {
        PDFReaderActivity reader = openOwnedIssue().get();
        // Opening the issue marks its row as read.
        assertTrue(storedIssue().getRead());
        // In portrait, each of the eight pages is its own pager item, and the reader starts at
        // item 0.
        assertEquals(8, pager(reader).getAdapter().getCount());
        assertEquals(0, pager(reader).getCurrentItem());
        // The first two pages are the ones stored by the time page 0 is open, and both are checked
        // as encrypted.
        assertStoredEncrypted(pages().get(0));
        assertStoredEncrypted(pages().get(1));
    }

    // Thumbnails, articles, a link and the last page read
    @Test
    public void readerShowsThumbsArticlesFollowsLinksAndKeepsLastPage() {
        // Link highlighting is switched on before the reader opens, so it applies from the first
        // page.
        PrefUtils.saveBooleanToPrefs(app(), PrefUtils.PREFS_HIGHLIGHT_LINK, true);
        ActivityController<PDFReaderActivity> controller = openOwnedIssue();
        PDFReaderActivity reader = controller.get();
        ReaderView page0 = readerView(reader, 0);
        // A tap near the top-left corner of page 0 must show the thumbnail strip, with one item
        // per page, and the toolbar.
        tap(page0, 5, 5);
        RecyclerView thumbs = reader.findViewById(R.id.thumbsRecyclerView);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        assertEquals(8, thumbs.getAdapter().getItemCount());
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(toolbar.getTitle().toString(), toolbar.getTitle().toString().startsWith("Gazeta Poranna 12/2025"));
        // Waits for the first thumbnail to hold a real bitmap rather than an empty or placeholder
        // drawable.
        settle("a thumbnail", () -> thumbs.findViewHolderForAdapterPosition(0) != null
                && thumbnail(thumbs.findViewHolderForAdapterPosition(0).itemView) != null);

        // the link on page 0 leads to page 3
        page0.draw(new Canvas(Bitmap.createBitmap(page0.getWidth(), page0.getHeight(), Bitmap.Config.ARGB_8888)));
        // After page 0 has been drawn into a throwaway bitmap, its first link is taken from the
        // Page passed in the fragment's arguments and located by scanning with the link's own hit
        // test.
        Link link = pageFragment(reader, 0).requireArguments().<Page>getParcelable("page").getLinks().get(0);
        float[] at = find(page0, link);
        tap(page0, at[0], at[1]);
        // Following that link moves the pager to item 3.
        assertEquals(3, pager(reader).getCurrentItem());

        // the article list, then an article on page 5
        shadowOf(reader).clickMenuItem(R.id.action_articles);
        RecyclerView articles = reader.findViewById(R.id.articlesRecyclerView);
        // Position 3 must be laid out before tapItem can take its holder.
        settle("articles", () -> articles.getVisibility() == View.VISIBLE && articles.findViewHolderForAdapterPosition(3) != null);
        // The issue has five articles; the fourth, at position 3, leads to pager item 5.
        assertEquals(5, articles.getAdapter().getItemCount());
        tapItem(articles, 3);
        assertEquals(5, pager(reader).getCurrentItem());

        // a thumbnail tap, then leaving: the page is stored for the next opening
        settle("thumb 6", () -> { thumbs.scrollToPosition(6); return thumbs.findViewHolderForAdapterPosition(6) != null; });
        // A tap on thumbnail 6 moves the pager to item 6, which becomes the page to remember.
        tapItem(thumbs, 6);
        assertEquals(6, pager(reader).getCurrentItem());
        // Back, then the full teardown, is the way out that stores the last page; the row must
        // then hold 6.
        reader.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(Integer.valueOf(6), storedIssue().getLastPageNumber());
    }

    private static float[] find(View view, Link link) {
        // Rows and columns are scanned every second pixel from the top left, so the first hit is
        // the top-left part of the link.
        for (int y = 0; y < view.getHeight(); y += 2) {
            for (int x = 0; x < view.getWidth(); x += 2) {
                if (link.isClicked(x, y)) {
                    // The tap point is moved 3 px right and down from the first hit, to land
                    // inside the link rather than on its edge; a first hit at (40, 120) gives a
                    // tap at (43, 123).
                    return new float[]{x + 3, y + 3};
                }
            }
        }
        // A link that the hit test finds nowhere on the view fails the test here.
        throw new AssertionError("link not drawn");
    }

    // The advertisement shows at the first opening only, however often the reader is recreated
    @Test
    public void advertisementStaysShownOnceAcrossRotations() {
        // The first opening and closing leave a last-read issue behind for the reader built below
        // with no intent.
        openOwnedIssue().pause().stop().destroy();
        // A 60 by 80 bitmap is stored as the advertisement image for CoverCache.idSubscription, so
        // the next opening has an advertisement to show.
        FileTools.saveBitmapInFile(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888),
                new File(FileTools.getImageAdvertismentPath(app(), CoverCache.idSubscription)));
        ActivityController<PDFReaderActivity> reader = Robolectric.buildActivity(PDFReaderActivity.class).setup();
        // The advertisement is shown on the first opening after the image exists.
        assertEquals(View.VISIBLE, reader.get().findViewById(R.id.advertisment_container).getVisibility());
        reader.recreate();
        reader.recreate();
        // After two recreations, the advertisement container is hidden and the reading content is
        // visible, so recreating does not show the advertisement again.
        assertEquals(View.GONE, reader.get().findViewById(R.id.advertisment_container).getVisibility());
        assertEquals(View.VISIBLE, reader.get().findViewById(R.id.reader_content_fragment).getVisibility());
    }

    // A page leaving the pager closes its document, and its view may still be laid out;
    // back again, it opens a fresh one
    @Test
    public void pageLeavingThePagerIsClosedAndOpensAgain() {
        PDFReaderActivity reader = openOwnedIssue().get();
        ReaderView left = readerView(reader, 0);
        // Jumping three items without animation takes page 0 outside the pager's kept range, so
        // its fragment's view is removed.
        pager(reader).setCurrentItem(3, false);
        settle("page 0 left", () -> pageFragment(reader, 0).getView() == null);
        // The old view's document is closed once its page has left the pager.
        assertNull(left.PDFGetDoc());
        // Laying out the closed view, here at half width, must still work, because such a view can
        // still get a layout pass.
        left.layout(0, 0, left.getWidth() / 2, left.getHeight());

        pager(reader).setCurrentItem(0, false);
        Document shown = ((ReaderView) pageFragment(reader, 0).getView().findViewById(R.id.readerView)).PDFGetDoc();
        // Right after returning, the new view may not have opened its document yet; if it has, the
        // document holds one page.
        assertTrue(shown == null || shown.GetPageCount() == 1);
        settle("page 0 again", () -> readerView(reader, 0) != null);
        assertEquals(1, readerView(reader, 0).PDFGetDoc().GetPageCount());
    }

    // A stored page that can't be read stays loading, single or in a spread; the reader goes on
    @Test
    public void unreadableStoredPagesLeaveTheReaderRunning() throws Exception {
        // The landscape qualifier is set before the first opening, so the reader is built with
        // spreads.
        RuntimeEnvironment.setQualifiers("+land");
        // The first opening stores the page files, which the next two lines then overwrite.
        openOwnedIssue().pause().stop().destroy();
        // Pages 0 and 1 become empty files, so both the cover and the first spread, which holds
        // page 1, cannot be read.
        FileUtils.writeByteArrayToFile(new File(pages().get(0).getPagePath(TITLE, ISSUE, false, app())), new byte[0]);
        FileUtils.writeByteArrayToFile(new File(pages().get(1).getPagePath(TITLE, ISSUE, false, app())), new byte[0]);
        // a crash on the main thread is caught here, as the device would end the app
        Thread main = Looper.getMainLooper().getThread();
        // The main thread's handler is replaced to catch any crash, and the old one is restored in
        // finally.
        Thread.UncaughtExceptionHandler given = main.getUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        main.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // Built without an intent, the reader opens the issue again from the stored files.
            PDFReaderActivity reader = Robolectric.buildActivity(PDFReaderActivity.class).setup().get();
            settle("cover and spread 1", () -> pageFragment(reader, 1) != null && pageFragment(reader, 1).getView() != null);
            // Spread 2 holds pages that were not overwritten, so it must open even though the
            // items before it cannot.
            pager(reader).setCurrentItem(2, false);
            settle("spread 2", () -> readerView(reader, 2) != null);
            // Items 0 and 1 stay without an open document, which is the loading state.
            assertNull(readerView(reader, 1));
            assertNull(readerView(reader, 0));
        } finally {
            main.setUncaughtExceptionHandler(given);
        }
        // Checked after the old handler is restored: nothing reached the main thread uncaught.
        assertNull(crash[0]);
    }

    // An issue with no row of its own, handed over in the intent, is read and left
    @Test
    public void issueFromTheIntentWithoutItsRowIsReadAndLeft() {
        openOwnedIssue().pause().stop().destroy();
        Issue issue = storedIssue();
        // The row is deleted straight in the app's database, so only the Issue passed in the
        // intent describes the issue.
        SQLiteDatabase db = DaoMaster.DevOpenHelper.getInstance(app(), "reader-db", null).getWritableDatabase();
        db.delete(IssueDao.TABLENAME, "ISSUE_ID = ?", new String[]{String.valueOf(ISSUE)});
        // The Issue goes in as a parcel under issue_tag, and the reader must open from it without
        // a row.
        Intent intent = new Intent(app(), PDFReaderActivity.class).putExtra("issue_tag", issue);
        ActivityController<PDFReaderActivity> reader = Robolectric.buildActivity(PDFReaderActivity.class, intent).setup();
        settle("first page", () -> readerView(reader.get(), 0) != null);
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        // Reading and leaving must not write the row back.
        assertNull(storedIssue());
        // the row back, for the library screens that stay open
        DbTools.getIssueDao(app()).insertIssue(issue);
    }

    // A base.xml that fails to load gives a toast; the article list then has no articles, and
    // the last page read stays
    @Test
    public void issueWhoseBaseXmlFailsShowsNoArticles() {
        // Page 2 is left as the last page read before base.xml is removed.
        ActivityController<PDFReaderActivity> read = openOwnedIssue();
        pager(read.get()).setCurrentItem(2, false);
        read.pause().stop().destroy();
        // With the full base.xml deleted, the next opening has no page and article data on disk.
        assertTrue(new File(FileTools.getBaseXmlPath(app(), TITLE, ISSUE, false)).delete());
        // With no intent, the reader reopens the last issue, and must show the connection problem
        // toast right away.
        ActivityController<PDFReaderActivity> reader = Robolectric.buildActivity(PDFReaderActivity.class).setup();
        assertEquals(app().getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
        shadowOf(reader.get()).clickMenuItem(R.id.action_articles);
        // The articles menu then shows the no-articles toast instead of a list.
        assertEquals(app().getString(R.string.noArticlesContent), ShadowToast.getTextOfLatestToast());
        reader.pause().stop().destroy();
        // The failed load must not overwrite the stored last page, which stays at 2.
        assertEquals(Integer.valueOf(2), storedIssue().getLastPageNumber());
    }

    // Landscape shows the cover alone, then spreads of two pages
    @Test
    public void landscapeShowsSpreads() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        PDFReaderActivity reader = openOwnedIssue().get();
        // Eight pages in landscape give five items: the cover alone, then the spreads (1,2),
        // (3,4), (5,6) and the lone page 7.
        assertEquals(5, pager(reader).getAdapter().getCount());
        assertEquals(1, readerView(reader, 0).PDFGetDoc().GetPageCount());
        settle("first spread", () -> readerView(reader, 1) != null);
        // Item 1 is the first spread, a single document holding two pages.
        assertEquals(2, readerView(reader, 1).PDFGetDoc().GetPageCount());

        // the strip: one item per spread; the lone last page shows its own thumbnail
        settle("all pages stored", ReaderJobsTest::uncheckedAllFilesStored);
        // The thumbnail strip is opened only after every page and thumbnail is stored, so the last
        // item can show its own file.
        tap(readerView(reader, 0), 5, 5);
        RecyclerView thumbs = reader.findViewById(R.id.thumbsRecyclerView);
        // The strip has one item per spread, five in all.
        assertEquals(5, thumbs.getAdapter().getItemCount());
        settle("last thumbnail", () -> {
            thumbs.scrollToPosition(4);
            RecyclerView.ViewHolder last = thumbs.findViewHolderForAdapterPosition(4);
            return last != null && thumbnail(last.itemView) != null;
        });
        // The bitmap shown for the last item must be the one loaded from page 7's thumbnail file.
        assertEquals(pages().get(7).getThumbPath(TITLE, ISSUE, app()),
                shadowOf(thumbnail(thumbs.findViewHolderForAdapterPosition(4).itemView)).getCreatedFromPath());
    }

    private static Bitmap thumbnail(View item) {
        // A placeholder or missing drawable gives null, so callers can wait for the real bitmap.
        Drawable shown = ((ImageView) item.findViewById(R.id.thumb)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    // An issue not owned gets no full base.xml: the no-access dialog, no reader
    @Test
    public void issueNotOwnedCannotOpenAsFull() {
        logIn("ewa@example.com", "ewa789");
        Intent intent = new Intent(app(), IssueHistoryActivity.class).putExtra("title_id", TITLE).putExtra("cover_download", true);
        IssueHistoryActivity history = Robolectric.buildActivity(IssueHistoryActivity.class, intent).setup().get();
        // ewa does not own the issue; the task is queued for the full base.xml through the
        // download manager's priority queue.
        DownloadManager.getInstance().addToPriorityQueue(new GetBaseXmlTask(history, TITLE, ISSUE, null));
        settle("no-access dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Only the dialog may appear: no reader starts, no base.xml is stored, and the server
        // still records no ownership.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(new File(FileTools.getBaseXmlPath(app(), TITLE, ISSUE, false)).exists());
        assertFalse(server.owns("ewa@example.com", ISSUE));
    }

    // With the connection gone, opening an owned issue tells the user the download failed
    @Test
    public void ownedIssueWithTheServerGoneShowsTheDownloadProblem() throws Exception {
        logIn("jan@example.com", "tajne123");
        Intent intent = new Intent(app(), IssueHistoryActivity.class).putExtra("title_id", TITLE).putExtra("cover_download", true);
        IssueHistoryActivity history = Robolectric.buildActivity(IssueHistoryActivity.class, intent).setup().get();
        // The server is stopped after the history screen is built, so only the base.xml request
        // meets the stopped server.
        server.stop();
        try {
            new GetBaseXmlTask(history, TITLE, ISSUE, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            String problem = app().getString(R.string.base_xml_download_problem);
            settle("the download problem", () -> ShadowToast.showedToast(problem));
            // The failed download shows its toast and starts no reader.
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            restartServer();
        }
    }

    private static void wifi() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // Marks the device as connected over Wi-Fi; the background download tests call this before
        // reading.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Reads the owned issue, leaves the reader as the user does, and drops what it fetched. */
    private static Intent readAndLeave() throws Exception {
        ActivityController<PDFReaderActivity> reader = openOwnedIssue();
        // Waiting until every file is stored means the reader has fetched everything before it is
        // left.
        settle("prefetch done", ReaderJobsTest::uncheckedAllFilesStored);
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        // Deleting the issue directory means any file found later must have been fetched again by
        // the service.
        FileUtils.deleteDirectory(issueDir());
        Intent started = null;
        // Every started service intent is drained, and the last one for the background download
        // service is kept; null means it was never started.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BackgroundDownloadService.class.getName())) {
                started = intent;
            }
        }
        return started;
    }

    private static ServiceController<BackgroundDownloadService> run(ServiceController<BackgroundDownloadService> service, int startId) {
        // Flags 0 and the given start id; the settle below then waits until the service stops
        // itself.
        service.startCommand(0, startId);
        settle("service done", () -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    private static String notificationText() {
        // The service's notification is posted with id 0; no notification gives null.
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // A read issue is downloaded in the background with progress shown, once
    @Test
    public void readIssueIsDownloadedInBackgroundOnce() throws Exception {
        wifi();
        Intent start = readAndLeave();
        // Leaving a read issue must have started the background download service.
        assertNotNull(start);
        assertTrue(storedIssue().getRead());
        ServiceController<BackgroundDownloadService> service = Robolectric.buildService(BackgroundDownloadService.class, start).create();
        service.startCommand(0, 1);
        // The expected progress text is downloadInAction filled with 0 and 1, which is what the
        // notification must show while the single issue is downloading.
        String progress = String.format(app().getString(R.string.downloadInAction), 0, 1);
        settle("progress", () -> progress.equals(notificationText()));
        settle("downloaded", () -> Boolean.TRUE.equals(storedIssue().getDownloaded()));
        settle("completed", () -> app().getString(R.string.downloadCompleted).equals(notificationText()));
        // The service restores all page and thumbnail files that readAndLeave deleted, and stores
        // them encrypted.
        assertTrue(allFilesStored());
        assertStoredEncrypted(pages().get(7));
        service.destroy();

        // One page is deleted and the service is run again with the same intent; the issue is
        // already marked downloaded, so the page is not fetched again.
        File page = new File(pages().get(7).getPagePath(TITLE, ISSUE, false, app()));
        assertTrue(page.delete());
        run(Robolectric.buildService(BackgroundDownloadService.class, start).create(), 1).destroy();
        assertFalse(page.exists());
    }

    // The BACKGROUND_ACTION broadcast pauses the download, and resumes it
    @Test
    public void downloadPausesAndResumesByBroadcast() throws Exception {
        wifi();
        Intent start = readAndLeave();
        ServiceController<BackgroundDownloadService> service = Robolectric.buildService(BackgroundDownloadService.class, start).create();
        // The pause broadcast is sent before any start command, and idling delivers it to the
        // service's receiver.
        app().sendBroadcast(new Intent("BACKGROUND_ACTION").putExtra("DOWNLOAD_RUNNING_ACTION", false));
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, the service stops itself with no complete set of files, no downloaded flag
        // and no notification.
        run(service, 1);
        assertFalse(issueDir().exists() && uncheckedAllFilesStored());
        assertNotEquals(Boolean.TRUE, storedIssue().getDownloaded());
        assertNull(notificationText());

        // The resume broadcast, followed by a new start with id 2, must then download the whole
        // issue.
        app().sendBroadcast(new Intent("BACKGROUND_ACTION").putExtra("DOWNLOAD_RUNNING_ACTION", true));
        shadowOf(Looper.getMainLooper()).idle();
        service.startCommand(0, 2);
        settle("downloaded", () -> Boolean.TRUE.equals(storedIssue().getDownloaded()));
        assertTrue(allFilesStored());
        service.destroy();
    }

    // With the connection gone, the service skips the issue and ends
    @Test
    public void downloadWithTheServerGoneEnds() throws Exception {
        wifi();
        Intent start = readAndLeave();
        // The server is stopped after reading, so only the service's fetches meet the stopped
        // server.
        server.stop();
        try {
            // The service must still stop itself and leave the issue not marked as downloaded.
            run(Robolectric.buildService(BackgroundDownloadService.class, start).create(), 1).destroy();
            assertNotEquals(Boolean.TRUE, storedIssue().getDownloaded());
        } finally {
            restartServer();
        }
    }

    // Background download switched off in settings: the service is not started
    @Test
    public void backgroundDownloadOffFetchesNothing() throws Exception {
        wifi();
        // With background download off in the settings, readAndLeave finds no start of the
        // service.
        PrefUtils.saveBooleanToPrefs(app(), PrefUtils.PREFS_BACKGROUND_DOWNLOAD, false);
        assertNull(readAndLeave());
        // The directory deleted by readAndLeave stays gone, because nothing fetched it again.
        assertFalse(issueDir().exists());
    }

    // While page 0 is read, the following pages and thumbnails are fetched ahead
    @Test
    public void nextPagesArePrefetchedWhileReading() throws Exception {
        PDFReaderActivity reader = openOwnedIssue().get();
        // Every page file is stored while the reader never leaves page 0.
        settle("all pages stored", ReaderJobsTest::uncheckedAllFilesStored);
        assertEquals(0, pager(reader).getCurrentItem());
        // No fragment exists for item 4, so the later pages were stored by prefetch, not by being
        // shown.
        assertNull(pageFragment(reader, 4));
        assertStoredEncrypted(pages().get(7));
    }
}
