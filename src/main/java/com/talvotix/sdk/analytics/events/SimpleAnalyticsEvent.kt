/*
 * Analytics event reporting subscription and in-app status with session, integration and SDK
 * version details, serialized by Gson under the fixed keys below.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Because timestamp comes before two parameters that have no defaults, a caller who relies on its
 * default must pass isBasicIntegration and sdkVersion by name.
 */
@Keep
internal data class SimpleAnalyticsEvent(

    @SerializedName("subscriptionStatus")
    val subscriptionStatus: String,

    @SerializedName("inAppStatus")
    val inAppStatus: String,

    @SerializedName("original_app_version")
    val originalAppVersion: String?,

    @SerializedName("sessionNumber")
    val sessionNumber: Int,

    @SerializedName("session_id")
    val sessionId: String?,

    @SerializedName("timestamp")
    val timestamp: Double = currentTimeIntervalMillis,

    @SerializedName("isBasicIntegration")
    val isBasicIntegration: Boolean?,

    @SerializedName("sdk_version")
    val sdkVersion: String?
) : EventModel
