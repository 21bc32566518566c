/*
 * Calls the abstract get up to retry times, stopping at the first non-null result. When every
 * attempt fails, it rethrows the exception from the final attempt. Subclasses supply get, and
 * callers only call run.
 */
package pl.raldefen.reader.utils;

import java.io.IOException;

import timber.log.Timber;

public abstract class RetryWebConnectionForSuccess<T> {

    /**
     * A null return counts as a failure and triggers another attempt, just like a thrown
     * exception.
     */
    public abstract T get() throws IOException;

    public T run(int retry) throws IOException {
        T result = null;
        IOException lastIOException = null;
        RuntimeException lastRuntimeException = null;
        int i = 0;
        while (i < retry && result == null) {
            Timber.i("RetryWebConnectionForSuccess run: %s", ++i);
            // Both are cleared before each attempt, so only the last attempt's exception can be
            // rethrown. Example with retry 3: IOException, then IOException, then null ends in the
            // generic RuntimeException below.
            lastIOException = null;
            lastRuntimeException = null;
            try {
                result = get();
            } catch (RuntimeException e) {
                lastRuntimeException = e;
            } catch (IOException e) {
                lastIOException = e;
            }
        }
        if (result != null) {
            return result;
        }

        // Neither a result, throw an exception
        if (lastRuntimeException != null) {
            throw lastRuntimeException;
        }

        if (lastIOException != null) {
            throw lastIOException;
        }

        // No attempt was made
        throw new RuntimeException("Unhandled action in RetryForSuccess");
    }
}
