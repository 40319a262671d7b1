/*
 * Hands out increasing int request codes from one process-wide atomic counter, so concurrent
 * callers never get the same code.
 */
package com.privomex.Wisin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents. The count starts from the clock, so codes from an
 * earlier run of the process do not pick up a PendingIntent that is still registered.
 */
final class IdGenerator {

    /**
     * The mask keeps the clock's low 30 bits, so the count starts non-negative and about a billion
     * codes pass before it reaches int overflow.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    static int nextId() {
        return next.getAndIncrement();
    }
}
