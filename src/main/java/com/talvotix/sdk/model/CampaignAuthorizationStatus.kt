/*
 * Maps the campaign's serialized audience setting to a constant and checks it against the user's
 * authorization status.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.utils.Logger

enum class CampaignAuthorizationStatus {
    @SerializedName("all_users")
    ALL_USERS,
    @SerializedName("unauthorized")
    UNAUTHORIZED,
    @SerializedName("authorized")
    AUTHORIZED,
    UNSUPPORTED;

    /**
     * ALL_USERS matches any status; UNSUPPORTED has no serialized name, logs an error and never
     * matches.
     */
    fun isCorresponded(status: AuthorizationStatus) = when (this) {
        ALL_USERS -> true
        AUTHORIZED -> status == AuthorizationStatus.AUTHORIZED
        UNAUTHORIZED -> status == AuthorizationStatus.UNAUTHORIZED
        UNSUPPORTED -> {
            Logger.logError("Illegal campaign authorization status.")
            false
        }
    }
}
