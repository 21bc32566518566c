/*
 * Lets a task build a fresh AsyncTask copy of itself, since each AsyncTask instance runs only
 * once.
 */
package pl.raldefen.reader.task;

import android.os.AsyncTask;

public interface CloneableTask {
    AsyncTask cloneTask();
}
