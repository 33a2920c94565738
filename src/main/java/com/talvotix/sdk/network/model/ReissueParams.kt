/*
 * Wraps one SDK version string, serialized under the camelCase key sdkVersion.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class ReissueParams(

    @SerializedName("sdkVersion")
    val sdkVersion: String
)
