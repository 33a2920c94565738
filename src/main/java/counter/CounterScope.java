/*
 * Maps each counter scope to a fixed string key; unlike the other scope enums, these keys are
 * camelCase without underscores.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum CounterScope implements KeyProvider {
    GLOBAL,
    SESSION,
    DAILY,
    PERIOD;

    @Override
    public String getKey() {
        switch (this) {
            case GLOBAL:
                return "counter";
            case SESSION:
                return "sessionCounter";
            case DAILY:
                return "dailyCounter";
            case PERIOD:
                return "periodCounter";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
