/*
 * Runs queued AsyncTasks one at a time per queue, from two static bounded queues of 128 entries
 * each, a priority queue and a normal queue, where each entry pairs a task with its string
 * parameters. A task stays at the head of its queue while it runs: the start methods only peek and
 * execute the head, and the completion methods poll it off and start what follows. Callers must
 * therefore report each completion through one of the deletedCompleted methods. Two flags record
 * whether each queue's head has been started, and they decide whether a completion removes a head
 * at all.
 */
package pl.raldefen.reader;

import android.os.AsyncTask;
import android.util.Pair;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pl.raldefen.reader.task.CloneableTask;

import timber.log.Timber;

public class DownloadManager {
    /**
     * Capacity of each queue; addToPriorityQueue handles a full queue by dropping its head, while
     * addToNormalQueue uses add, which throws IllegalStateException when the queue is full.
     */
    private static final int QUEUE_SIZE = 128;
    private static DownloadManager instance = null;
    private static final BlockingQueue<Pair<AsyncTask, String[]>> priorityQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);
    private static final BlockingQueue<Pair<AsyncTask, String[]>> normalQueue = new LinkedBlockingQueue<>(QUEUE_SIZE);

    /**
     * True while the priority head has been executed and not yet removed;
     * deleteCompletedPriorityAsyncTask polls only when this is set, so a completion never removes
     * a head that has not been started.
     */
    private boolean isPriorityTaskStarted = false;
    private boolean isNormalTaskStarted = false;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DownloadManager getInstance() {
        if (null == instance) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Call when a task finishes. The started priority head is the finished task, or else the
     * started normal head; it is removed, then a priority task starts if one exists, otherwise a
     * normal one unless a normal task is still running.
     */
    public void deletedCompletedAndStartNextAsyncTask() {
        if (isPriorityTaskStarted) {
            deleteCompletedPriorityAsyncTask();
        } else {
            deleteCompletedNormalAsyncTask();
            isNormalTaskStarted = false;
        }
        startNextAsyncTask();
    }

    /**
     * Priority-only completion path: removes the started priority head and starts the next
     * priority entry, leaving the normal queue and its flag untouched.
     */
    public void deletedCompletedAndStartNextPriorityAsyncTask() {
        deleteCompletedPriorityAsyncTask();
        isPriorityTaskStarted = startPriorityTaskIfExist();
    }

    public void deletedCompletedAndStartNextNormalAsyncTask() {
        deleteCompletedNormalAsyncTask();
        isNormalTaskStarted = startNormalTaskIfExist();
    }

    private void deleteCompletedNormalAsyncTask() {
        if (isNormalTaskStarted && !normalQueue.isEmpty()) {
            normalQueue.poll();
        }
    }

    private void deleteCompletedPriorityAsyncTask() {
        if (isPriorityTaskStarted && !priorityQueue.isEmpty()) {
            priorityQueue.poll();
        }
    }

    public void startNextAsyncTask() {
        isPriorityTaskStarted = startPriorityTaskIfExist();
        // A normal task starts only when no priority task was started and none is running.
        if (!isPriorityTaskStarted && !isNormalTaskStarted) {
            isNormalTaskStarted = startNormalTaskIfExist();
        }
    }

    /**
     * Executes the priority head on the shared thread pool but leaves it in the queue, so a later
     * completion call can poll it; null or empty params are passed as a null varargs array.
     * Returns whether anything was started.
     */
    public boolean startPriorityTaskIfExist() {
        if (!priorityQueue.isEmpty()) {
            Pair<AsyncTask, String[]> next = priorityQueue.peek();
            String[] params = next.second;
            if (params != null && params.length > 0) {
                next.first.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                //noinspection unchecked
                next.first.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            }
            return true;
        }
        return false;
    }

    public boolean startNormalTaskIfExist() {
        if (!normalQueue.isEmpty()) {
            Pair<AsyncTask, String[]> next = normalQueue.peek();
            String[] params = next.second;
            if (params != null && params.length > 0) {
                next.first.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                //noinspection unchecked
                next.first.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            }
            return true;
        }
        return false;
    }

    public void addToPriorityQueue(AsyncTask asyncTask, String... params) {
        // When the queue is full, the head entry is dropped, even if it is the running task, and
        // the offer is retried. The new head is not started, so the dropped task's completion
        // starts it instead of removing it.
        if (!priorityQueue.offer(new Pair<>(asyncTask, params))) {
            priorityQueue.poll();
            isPriorityTaskStarted = false;
            priorityQueue.offer(new Pair<>(asyncTask, params));
            Timber.e("Queue capacity restrictions violated, first element removed and add to priority queue repeated  %s", asyncTask.getClass().getName());
        }
        // Starts the new entry only if it is now the sole entry: adding to an empty queue gives
        // size 1 and starts it, while adding behind a running task gives size 2 and it waits.
        startIfFirstPriorityAsyncTask();
    }

    public void addToNormalQueue(AsyncTask asyncTask, String... params) {
        normalQueue.add(new Pair<>(asyncTask, params));
        startIfFirstNormalAsyncTask();
    }

    private void startIfFirstPriorityAsyncTask() {
        if (priorityQueue.size() == 1) {
            isPriorityTaskStarted = startPriorityTaskIfExist();
        }
    }

    private void startIfFirstNormalAsyncTask() {
        if (normalQueue.size() == 1) {
            isNormalTaskStarted = startNormalTaskIfExist();
        }
    }

    private void startIfFirstAsyncTask() {
        if (isFirstAsyncTaskInQueue()) {
            startNextAsyncTask();
        }
    }

    /**
     * True when exactly one entry exists across both queues, meaning one priority and no normal
     * entry or the reverse; one entry in each queue gives false.
     */
    private boolean isFirstAsyncTaskInQueue() {
        return (normalQueue.isEmpty() && priorityQueue.size() == 1)
                || (priorityQueue.isEmpty() && normalQueue.size() == 1);
    }

    public void clearQueues() {
        priorityQueue.clear();
        normalQueue.clear();
    }

    public void clearPriorityQueue() {
        priorityQueue.clear();
    }

    public void clearNormalQueue() {
        normalQueue.clear();
    }

    /**
     * Re-queues a copy of the priority head, then completes that head so the copy, or whatever
     * precedes it, runs next; a normal task starts only when neither queue has a running task.
     */
    public void addCopyOfLastTaskToQueueAndStartNextTask() {
        addCopyOfLastTask();
        startNextTask();
    }

    private void startNextTask() {
        deletedCompletedAndStartNextPriorityAsyncTask();
        if (!isPriorityTaskStarted && !isNormalTaskStarted) {
            isNormalTaskStarted = startNormalTaskIfExist();
        }
    }

    /**
     * Only a head implementing CloneableTask is copied, with the same parameters and through
     * addToPriorityQueue; otherwise nothing is added, and startNextTask still completes the head.
     */
    private void addCopyOfLastTask() {
        Pair<AsyncTask, String[]> taskPairAndParams = priorityQueue.peek();
        if (taskPairAndParams != null) {
            if (taskPairAndParams.first != null
                    && taskPairAndParams.first instanceof CloneableTask) {
                CloneableTask cloneableTask = (CloneableTask) taskPairAndParams.first;
                addToPriorityQueue(cloneableTask.cloneTask(), taskPairAndParams.second);
            }
        }
    }
}
