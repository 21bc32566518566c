package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free loopback port and
 * named to the app through the reader.server setting before the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestCase {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start(0, new File("stubs/server/data.xml"));
        System.setProperty("reader.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the stand-in server again after a test stopped it to drop the connection. */
    protected static void restartServer() throws IOException {
        server = StubServer.start(0, new File("stubs/server/data.xml"));
        System.setProperty("reader.server", server.url());
    }

    @Before
    public void setDeviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /**
     * Empties the task queues and lets the running tasks end and deliver their results (for five
     * seconds at most), so that none of them delivers into the next test's app.
     */
    @After
    public void endBackgroundTasks() throws InterruptedException {
        DownloadManager.getInstance().clearQueues();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets background tasks and the main looper run until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for the next activity the app starts, checks its class and starts it. */
    protected static <T extends Activity> T next(Class<T> expected) {
        waitUntil("a started activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The row at an adapter position (0 is the header), scrolled into view. */
    protected static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        RecyclerView.ViewHolder[] row = new RecyclerView.ViewHolder[1];
        waitUntil("row " + position, () -> {
            list.stopScroll();
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            row[0] = list.findViewHolderForAdapterPosition(position);
            return row[0] != null;
        });
        return row[0];
    }

    /** Scrolls to the last row, as the user does to load the next page. */
    protected static void scrollToEnd(RecyclerView list) {
        holder(list, list.getAdapter().getItemCount() - 1);
    }

    /** Starts the app from its launcher activity. */
    protected static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(launcher);
        try {
            Class<? extends Activity> cls =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, launcher).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
