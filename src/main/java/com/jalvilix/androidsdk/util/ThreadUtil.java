/*
 * Static helper that sleeps without throwing; an interrupt ends the sleep early and leaves the
 * thread's interrupt flag cleared.
 */
package com.jalvilix.androidsdk.util;

public final class ThreadUtil {

    private ThreadUtil() {
    }

    /**
     * Sleeps, ignoring an interrupt.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // the caller goes on either way
        }
    }
}
