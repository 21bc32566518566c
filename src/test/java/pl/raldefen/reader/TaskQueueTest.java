/*
 * Each test logs in from the launcher, then drives tasks by hand against the test server. The
 * first test expires the server's sessions before a count request and before a PageTask request,
 * and checks that both still return data and that the application's session id changes each time.
 * The other two tests feed PageTasks to DownloadManager's queues. They check the order of the
 * recorded events, or that a queued normal task stays PENDING after the queue methods are called
 * directly.
 */
package pl.raldefen.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;

import com.renrator.android.pdfviewer.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.raldefen.reader.activity.TitleActivity;
import pl.raldefen.reader.activity.login.login.LoginActivity;
import pl.raldefen.reader.task.GenericTask;
import pl.raldefen.reader.task.GetMyLibraryTitlesCount;
import pl.raldefen.reader.utils.ConnectionAddresses;

/** Silent re-login after a lost session and the task queue, after a login from the launcher. */
public class TaskQueueTest extends ReaderTestCase {

    /** A task on GenericTask's own connection; it notes when it parses and when it finishes. */
    private static class PageTask extends GenericTask<Void, Void, String> {
        private final Activity activity;
        private final String name;
        private final String address;
        private final List<String> events;

        /**
         * The event list is shared by every task in a test and read by the test's wait loop, so
         * the queue tests pass a synchronized list.
         */
        PageTask(Activity activity, String name, String address, List<String> events) {
            super(activity);
            this.activity = activity;
            this.name = name;
            this.address = address;
            this.events = events;
        }

        @Override
        protected String parseXml(String content) {
            // Recorded when GenericTask hands over the response body, which is returned unchanged
            // so a test can inspect the raw text.
            events.add(name + " ran");
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            // Recorded before super.onPostExecute, so "done" comes before anything that call sets
            // off.
            events.add(name + " done");
            super.onPostExecute(result);
        }

        @Override
        protected String getAddress() {
            return address;
        }

        @Override
        protected HashMap<String, String> getParameters() {
            return null;
        }

        @Override
        protected Activity getActivity() {
            return activity;
        }

        @Override
        protected String getTag() {
            // The tag is the task's name, which keeps tasks in one test apart.
            return name;
        }
    }

    /**
     * Returns the login activity to serve as the tasks' context. TitleActivity's intent is only
     * checked and consumed, so later next() calls don't see it.
     */
    private static Activity loggedIn() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.userEditText)).setText("jan@example.com");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("tajne123");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil("main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(TitleActivity.class.getName(), intent.getComponent().getClassName());
        return login;
    }

    // After the server drops the session, Retrofit and task requests log in again and succeed
    @Test
    public void lostSessionIsRenewedSilently() throws Exception {
        Activity activity = loggedIn();
        // This id is taken right after login and must be non-empty, so a later change proves a
        // second login.
        String session = ((ReaderApplication) app()).getSessionId();
        assertNotEquals("", session);

        server.expireSessions();
        Integer count = new GetMyLibraryTitlesCount(activity)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);
        // A count of 10 shows the request succeeded after the server dropped the session.
        assertEquals(Integer.valueOf(10), count);
        String renewed = ((ReaderApplication) app()).getSessionId();
        assertNotEquals(session, renewed);

        server.expireSessions();
        // PageTask goes through GenericTask's own connection, unlike the count task. Its events
        // are never checked, so a plain list is enough.
        String library = new PageTask(activity, "library",
                ConnectionAddresses.getServerAddress() + "/rest/api/library/0/10/0/0/xml", new ArrayList<>())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(30, TimeUnit.SECONDS);
        assertNotNull(library);
        // The body is passed as the message so a failure shows what came back.
        assertTrue(library, library.contains("<history") && !library.contains("krymina"));
        assertNotEquals(renewed, ((ReaderApplication) app()).getSessionId());
    }

    // Queued tasks run one at a time, in the order they were queued
    @Test
    public void priorityQueueRunsTasksInOrder() {
        Activity activity = loggedIn();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        String address = ConnectionAddresses.getServerAddress() + "/e-wydania/category.php";
        for (String name : new String[]{"a", "b", "c"}) {
            DownloadManager.getInstance().addToPriorityQueue(new PageTask(activity, name, address, events));
        }
        // Six events means three tasks times ran and done. waitUntil idles the main looper, which
        // lets each onPostExecute run.
        waitUntil("three tasks", () -> events.size() == 6);
        // A strict ran, done interleaving shows no two tasks overlapped.
        assertEquals(List.of("a ran", "a done", "b ran", "b done", "c ran", "c done"), events);
    }

    // A priority task that finishes, or is repeated, leaves the running normal task alone
    @Test
    public void priorityTaskLeavesTheRunningNormalTaskAlone() {
        Activity activity = loggedIn();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        String address = ConnectionAddresses.getServerAddress() + "/e-wydania/category.php";
        DownloadManager queue = DownloadManager.getInstance();
        queue.addToNormalQueue(new PageTask(activity, "running", address, events));
        PageTask waiting = new PageTask(activity, "waiting", address, events);
        queue.addToNormalQueue(waiting);
        queue.addToPriorityQueue(new PageTask(activity, "priority", address, events));
        // Called directly after queueing two normal tasks and one priority task. The second normal
        // task staying PENDING shows this call did not start it.
        queue.deletedCompletedAndStartNextAsyncTask();
        assertEquals(AsyncTask.Status.PENDING, waiting.getStatus());

        // a task that can't be copied is not repeated, and the running normal task is not started again
        queue.addToPriorityQueue(new PageTask(activity, "again", address, events));
        // The "again" task is a PageTask, which the test's comment says can't be copied. The
        // waiting normal task must still be PENDING afterwards.
        queue.addCopyOfLastTaskToQueueAndStartNextTask();
        assertEquals(AsyncTask.Status.PENDING, waiting.getStatus());
    }
}
