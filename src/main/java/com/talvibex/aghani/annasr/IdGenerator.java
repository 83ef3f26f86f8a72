/*
 * Returns 1, 2, 3 and so on atomically, so concurrent callers get different ids until the int
 * counter wraps.
 */
package com.talvibex.aghani.annasr;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct ids, such as PendingIntent request codes, for the life of the process. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
