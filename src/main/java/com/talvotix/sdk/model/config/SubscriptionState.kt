package com.talvotix.sdk.model.config

/**
 * stringValue differs from the constant name, for example EXPIRED_PAID is "paid_cancelled".
 */
enum class SubscriptionState(val stringValue: String) {
    INACTIVE("free"),
    ACTIVE_TRIAL("trial"),
    ACTIVE_PAID("paid"),
    EXPIRED_TRIAL("trial_cancelled"),
    EXPIRED_PAID("paid_cancelled");

    val isActive: Boolean
        get() = this == ACTIVE_TRIAL || this == ACTIVE_PAID
    /**
     * Counts expired paid too, so isPaid can be true while isActive is false.
     */
    val isPaid: Boolean
        get() = this == ACTIVE_PAID || this == EXPIRED_PAID

    companion object {
        /**
         * Get SubscriptionState by string parameter, ignoring case; falls back to INACTIVE.
         * @param value is string.
         */
        fun fromValue(value: String): SubscriptionState {
            // Null-free but also total: an empty or unmatched string yields INACTIVE.
            return entries.firstOrNull { it.stringValue.equals(value, ignoreCase = true) } ?: INACTIVE
        }
    }
}
