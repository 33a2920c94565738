/*
 * Gson model reading a nullable progress string from the JSON key progress.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

data class RestoreStateResponse(
    @SerializedName("progress")
    val progress: String?
)
