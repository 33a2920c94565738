/*
 * Maps each bonus scope to a fixed string key through KeyProvider; one distinct key per constant.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum BonusScope implements KeyProvider {
    GLOBAL,
    SESSION,
    DAILY;

    @Override
    public String getKey() {
        switch (this) {
            case GLOBAL:
                return "global_bonuses";
            case SESSION:
                return "session_bonuses";
            case DAILY:
                return "daily_bonuses";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
