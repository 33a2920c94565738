/*
 * Defines the JSON request body for obtaining a token, which Gson writes using each
 * @SerializedName as the key, with application, device and segmentation as nested objects.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops shrinking from renaming these fields, so the keys hold; note adjustId goes out as
 * adId, advertisingId as gps_adid.
 */
@Keep
data class TokenParams(
    @SerializedName("clientId")
    val clientId: String,

    @SerializedName("application")
    val application: ApplicationParams,

    @SerializedName("device")
    val device: DeviceParams,

    @SerializedName("segmentation")
    val segmentation: SegmentationParams,

    @SerializedName("isGeoIP")
    val isGeoIP: Boolean? = null,

    @SerializedName("sdkVersion")
    val sdkVersion: String,

    @SerializedName("build_number")
    val buildNumber: String?,

    @SerializedName("adId")
    val adjustId: String?,

    @SerializedName("gps_adid")
    val advertisingId: String?,

    @SerializedName("androidId")
    val androidId: String?,

    @SerializedName("social")
    val externalAuthToken: SocialAuthParams? = null,

    @SerializedName("is_sandbox")
    val isSandbox: Boolean,

    @SerializedName("isBasicIntegration")
    val isBasicIntegration: Boolean
)
