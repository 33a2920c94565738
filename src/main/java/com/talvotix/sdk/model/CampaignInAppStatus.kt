/*
 * Decides whether a user's in-app purchase status fits a campaign's audience setting, whose first
 * three values Gson reads by serialized name; UNSUPPORTED has none, and matching it logs an error.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.utils.Logger

enum class CampaignInAppStatus {

    @SerializedName("all_users")
    ALL_USERS,

    @SerializedName("free_users")
    FREE_USERS,

    @SerializedName("paying_users")
    PAYING_USERS,

    UNSUPPORTED;

    /**
     * ALL_USERS accepts any status; the other two each accept exactly one InAppStatus value, so
     * any other status fails both.
     */
    fun isCorresponded(status: InAppStatus): Boolean {
        return when(this) {
            ALL_USERS -> true
            FREE_USERS -> status == InAppStatus.NEVER_PURCHASED
            PAYING_USERS -> status == InAppStatus.PURCHASED
            UNSUPPORTED -> {
                Logger.logError("Illegal campaign inapp status.")
                false
            }
        }
    }
}
