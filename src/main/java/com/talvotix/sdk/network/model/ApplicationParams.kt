/*
 * Carries an application's name and version under the JSON keys name and version.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ApplicationParams(
    @SerializedName("name")
    val name: String,

    @SerializedName("version")
    val version: String
)
