/*
 * next() counts up from one shared AtomicInteger, so callers on any thread get distinct codes; the
 * first call returns 1001.
 */
package com.mivorio.dev781143.app1025426;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each one new, so that no PendingIntent takes another's extras.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
