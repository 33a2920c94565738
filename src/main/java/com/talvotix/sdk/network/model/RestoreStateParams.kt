/*
 * Gson request body carrying an optional integer weight under the JSON key weight.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

data class RestoreStateParams(
    @SerializedName("weight")
    val weight: Int?
)
