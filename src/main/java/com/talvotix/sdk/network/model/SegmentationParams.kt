/*
 * Gson request body with six non-null fields: launchAt is a Long, newUser is a Boolean, and the
 * rest are strings.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class SegmentationParams(
    @SerializedName("lang")
    val lang: String,
    @SerializedName("country")
    val country: String,
    @SerializedName("launchDate")
    val launchDate: String,
    @SerializedName("launchAt")
    val launchAt: Long,
    @SerializedName("newUser")
    val newUser: Boolean,
    @SerializedName("orientation")
    val orientation: String
)
