/*
 * Returns increasing ints from one shared AtomicInteger, starting at 1, distinct across threads
 * until the int wraps.
 */
package com.Welvotec.myapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one per call, so that PendingIntents do not replace each other.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
