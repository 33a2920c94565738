/*
 * Gson request body pairing a progress value of any type with an optional integer weight.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

data class SaveStateParams(
    @SerializedName("progress")
    val progress: Any?,
    @SerializedName("weight")
    val weight: Int?
)
