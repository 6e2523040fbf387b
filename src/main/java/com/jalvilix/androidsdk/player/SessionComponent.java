/*
 * Base for session parts. resetComponent does nothing unless a subclass overrides it, and close
 * sets a volatile flag, so isClosed sees it from any thread.
 */
package com.jalvilix.androidsdk.player;

/**
 * A part of a video session: reset before each playlist item, closed with the session.
 */
public abstract class SessionComponent {

    private volatile boolean closed;

    public void resetComponent() {
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
