/*
 * Gson response model in which id stays null and success stays false unless the response sets
 * them, with success read from the key result.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class StoreResponse {

    @SerializedName("id")
    var id: String? = null

    @SerializedName("result")
    var success: Boolean = false
}
