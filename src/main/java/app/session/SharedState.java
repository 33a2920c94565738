/*
 * Static fields hold a session-initialized flag and the foreground and session trackers for the
 * whole process.
 */
package app.session;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide shared state.
 */
public abstract class SharedState {
    public static final AtomicBoolean sessionInitialized = new AtomicBoolean(false);
    public static ForegroundTracker foregroundTracker;
    public static SessionTracker sessionTracker;
}
