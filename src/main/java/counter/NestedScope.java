/*
 * Maps each of the four nested scopes, including ACTIVATION, to a fixed string key through
 * KeyProvider.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum NestedScope implements KeyProvider {
    GLOBAL,
    SESSION,
    DAILY,
    ACTIVATION;

    @Override
    public String getKey() {
        switch (this) {
            case GLOBAL:
                return "global_nested";
            case SESSION:
                return "session_nested";
            case DAILY:
                return "daily_nested";
            case ACTIVATION:
                return "activation_nested";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
