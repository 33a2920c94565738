/*
 * Single-constant scope whose key is period_impressions, sharing the impressions key style.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum PeriodScope implements KeyProvider {
    PERIOD;

    @Override
    public String getKey() {
        switch (this) {
            case PERIOD:
                return "period_impressions";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
