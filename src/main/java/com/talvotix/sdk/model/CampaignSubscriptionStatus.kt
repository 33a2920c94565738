/*
 * Matches a campaign's target audience, read from JSON by its serialized name, against the user's
 * current subscription state.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.Logger

enum class CampaignSubscriptionStatus {
    @SerializedName("all_users") ALL_USERS,
    @SerializedName("free_users") FREE_USERS,
    @SerializedName("trial") TRIAL,
    @SerializedName("paid") PAID,
    @SerializedName("trial_or_paid") TRIAL_OR_PAID,
    @SerializedName("trial_cancelled") TRIAL_CANCELLED,
    @SerializedName("paid_cancelled") PAID_CANCELLED,
    @SerializedName("never_subscribed") NEVER_SUBSCRIBED,
    UNSUPPORTED;

    /**
     * Most audiences check for one exact state. ALL_USERS matches any state. FREE_USERS and
     * TRIAL_OR_PAID both split on isActive, so for the same state they always give opposite
     * answers.
     */
    fun isCorresponded(state: SubscriptionState) = when (this) {
        ALL_USERS -> true
        FREE_USERS -> !state.isActive
        PAID -> state == SubscriptionState.ACTIVE_PAID
        TRIAL -> state == SubscriptionState.ACTIVE_TRIAL
        TRIAL_OR_PAID -> state.isActive
        TRIAL_CANCELLED -> state == SubscriptionState.EXPIRED_TRIAL
        PAID_CANCELLED -> state == SubscriptionState.EXPIRED_PAID
        NEVER_SUBSCRIBED -> state == SubscriptionState.INACTIVE
        // No state matches this value, and the error is logged again on every call.
        UNSUPPORTED -> {
            Logger.logError("Illegal campaign subscription status.")
            false
        }
    }
}
