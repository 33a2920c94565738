/*
 * Maps each of the four impression scopes to a fixed string key through KeyProvider, one distinct
 * key per constant.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum ImpressionScope implements KeyProvider {
    GLOBAL,
    VERSION,
    SESSION,
    DAILY;

    @Override
    public String getKey() {
        switch (this) {
            case GLOBAL:
                return "global_impressions";
            case VERSION:
                return "version_impressions";
            case SESSION:
                return "session_impressions";
            case DAILY:
                return "daily_impressions";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
