/*
 * Decides whether a campaign's paying-status target matches a user, given that user's subscription
 * state and in-app purchase state.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState

enum class CampaignPayingStatus {

    @SerializedName("all_users")
    ALL_USERS,

    @SerializedName("free")
    FREE_USERS,

    @SerializedName("paying")
    PAYING_USERS;

    fun isCorresponded(subsStatus: SubscriptionState, inAppStatus: InAppStatus): Boolean {
        // A user counts as paying if either check holds. For example, an unpaid subscription
        // together with a PURCHASED in-app state still gives true.
        val isPaidOrPurchased = inAppStatus == InAppStatus.PURCHASED || subsStatus.isPaid
        return when (this) {
            ALL_USERS -> true
            PAYING_USERS -> isPaidOrPurchased
            FREE_USERS -> !isPaidOrPurchased
        }
    }
}
