package com.mivorio.dev535138.app541766;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, unique within the process.
 */
public final class RequestCodes {
    // Starts clear of the activity request codes (1 to 3 and 50).
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
