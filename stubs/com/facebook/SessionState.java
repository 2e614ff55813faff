package com.facebook;

/**
 * Stand-in for the Facebook SDK's SessionState (the SDK cannot be had here): the states that the
 * Session stand-in passes through.
 */
public enum SessionState {
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
