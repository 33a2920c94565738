/*
 * Analytics event recording one session's span by its opening and closing timestamps, which every
 * caller must supply because neither has a default.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep guards the fields Gson reads by reflection against renaming by code shrinking.
 */
@Keep
internal data class StartEndSessionEvent(

    @SerializedName("session_id")
    val sessionId: String,

    @SerializedName("sessionNumber")
    val sessionNumber: Int,

    @SerializedName("opening_timestamp")
    val openTimestamp: Double,

    @SerializedName("closing_timestamp")
    val closeTimestamp: Double,

    @SerializedName("original_app_version")
    val originalAppVersion: String?,

    @SerializedName("isBasicIntegration")
    val isBasicIntegration: Boolean?
) : EventModel
