/*
 * Maps each of the four event scopes to a fixed string key through KeyProvider, one distinct key
 * per constant.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum EventScope implements KeyProvider {
    GLOBAL,
    VERSION,
    SESSION,
    DAILY;

    @Override
    public String getKey() {
        switch (this) {
            case GLOBAL:
                return "global_events";
            case VERSION:
                return "version_events";
            case SESSION:
                return "session_events";
            case DAILY:
                return "daily_events";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
