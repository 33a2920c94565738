/*
 * Describes one custom analytics event tied to a session, serialized by Gson under the given JSON
 * names, with subscription and in-app status as strings plus level progress and session count. The
 * companion factory turns SubscriptionState, InAppStatus and LevelStateInfo into these flat
 * fields.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.analytics.model.LevelStateInfo
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * The timestamp default is read each time an instance is built, so it records construction time
 * unless a caller passes its own value; original_app_version stays null unless given.
 */
@Keep
data class CustomSessionEvent(
    @SerializedName("event_name")
    val eventName: String,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("custom_params")
    val params: Map<String, Any>? = null,
    @SerializedName("timestamp")
    val timestamp: Double = currentTimeIntervalMillis,
    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String?,
    @SerializedName("inAppStatus")
    val inAppStatus: String?,
    @SerializedName("mode")
    val mode: String?,
    @SerializedName("maxLevel")
    val maxLevel: Int?,
    @SerializedName("level")
    val level: Int?,
    @SerializedName("sessionNumber")
    val sessionNumber: Int?,
    @SerializedName("original_app_version")
    val originalAppVersion: String? = null
) : EventModel {
    companion object {
        fun create(
            event: String,
            sessionId: String,
            subscription: SubscriptionState,
            inApp: InAppStatus,
            params: Map<String, Any>?,
            levelState: LevelStateInfo,
            sessionNumber: Int,
            appVersion: String
        ): CustomSessionEvent {
            // Timestamp is not passed here, so events made by create always take construction
            // time.
            return CustomSessionEvent(
                eventName = event,
                sessionId = sessionId,
                params = params,
                subscriptionStatus = subscription.stringValue,
                inAppStatus = inApp.stringValue,
                mode = levelState.mode,
                maxLevel = levelState.maxLevel,
                level = levelState.level,
                sessionNumber = sessionNumber,
                originalAppVersion = appVersion
            )
        }
    }
}
