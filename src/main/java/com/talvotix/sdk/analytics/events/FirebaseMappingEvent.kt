/*
 * Holds one event record of an app instance ID, optional original app version, session number and
 * ID, and a timestamp, serialized by Gson under the annotated JSON keys.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Keep stops shrinking from removing the fields Gson reads by reflection, and the timestamp is
 * read from currentTimeIntervalMillis at construction unless passed.
 */
@Keep
data class FirebaseMappingEvent(
    @SerializedName("app_instance_id")
    val appInstanceId: String,
    @SerializedName("original_app_version")
    val originalAppVersion: String?,
    @SerializedName("sessionNumber")
    val sessionNumber: Int,
    @SerializedName("session_id")
    val sessionId: String?,
    @SerializedName("timestamp")
    val timestamp: Double = currentTimeIntervalMillis,
) : EventModel
