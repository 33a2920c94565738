/*
 * Analytics event carrying a feature name together with the session number and an optional session
 * id.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * sessionId must still be passed, even if null; only timestamp has a default, read from
 * currentTimeIntervalMillis at construction.
 */
@Keep
internal data class UsedDefaultFeatureEvent(

    @SerializedName("feature_name")
    val featureName: String,

    @SerializedName("sessionNumber")
    val sessionNumber: Int,

    @SerializedName("session_id")
    val sessionId: String?,

    @SerializedName("timestamp")
    val timestamp: Double = currentTimeIntervalMillis
) : EventModel
