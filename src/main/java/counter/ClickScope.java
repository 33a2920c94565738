/*
 * Maps each click scope to a fixed string key through KeyProvider; one distinct key per constant.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum ClickScope implements KeyProvider {
    GLOBAL,
    VERSION,
    SESSION;

    @Override
    public String getKey() {
        switch (this) {
            case GLOBAL:
                return "global_clicks";
            case VERSION:
                return "version_clicks";
            case SESSION:
                return "session_clicks";
            // Reachable only if a constant is added without its own case.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
