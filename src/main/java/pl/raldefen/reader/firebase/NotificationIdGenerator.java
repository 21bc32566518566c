/*
 * Returns increasing int ids, starting at 1, from one static atomic counter shared by all callers.
 */
package pl.raldefen.reader.firebase;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIdGenerator {

    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int nextId() {
        return counter.incrementAndGet();
    }
}
