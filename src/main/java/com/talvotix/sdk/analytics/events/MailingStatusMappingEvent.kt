/*
 * Analytics event linking an email to the current session; each SerializedName fixes the exact
 * JSON key Gson writes, whatever the property is called.
 */
package com.talvotix.sdk.analytics.events

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.utils.extensions.currentTimeIntervalMillis

/**
 * Keep stops code shrinking from renaming or stripping these fields; timestamp is read from
 * currentTimeIntervalMillis whenever a caller omits it.
 */
@Keep
internal data class MailingStatusMappingEvent(

    @SerializedName("email")
    val email: String,

    @SerializedName("original_app_version")
    val originalAppVersion: String?,

    @SerializedName("sessionNumber")
    val sessionNumber: Int,

    @SerializedName("session_id")
    val sessionId: String?,

    @SerializedName("timestamp")
    val timestamp: Double = currentTimeIntervalMillis
) : EventModel
