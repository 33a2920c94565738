/*
 * Gives each of three scopes a fixed key string through KeyProvider. getKey is a switch on the
 * constant, so a constant added without its own case reaches the default branch and throws.
 */
package counter;

import kotlin.NoWhenBranchMatchedException;

public enum OrdinaryProductScope implements KeyProvider {
    GLOBAL,
    SESSION,
    DAILY;

    @Override
    public String getKey() {
        // Uses of ordinary products (info, links, cross-promo); keys end in _ordinary_products.
        switch (this) {
            case GLOBAL:
                return "global_ordinary_products";
            case SESSION:
                return "session_ordinary_products";
            case DAILY:
                return "daily_ordinary_products";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
