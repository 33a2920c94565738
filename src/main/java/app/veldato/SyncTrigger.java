/*
 * Enumerates three sync trigger kinds: session start, config sync and connectivity.
 */
package app.veldato;

public enum SyncTrigger {
    SessionStart,
    ConfigSynced,
    ConnectivityAvailable
}
