/*
 * Maps each reward scope to a fixed string key through KeyProvider; one distinct key per constant.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum RewardScope implements KeyProvider {
    GLOBAL,
    SESSION,
    DAILY;

    @Override
    public String getKey() {
        switch (this) {
            case GLOBAL:
                return "global_rewards";
            case SESSION:
                return "session_rewards";
            case DAILY:
                return "daily_rewards";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
