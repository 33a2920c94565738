/*
 * Gson target for the purchase verification reply.
 */
package com.talvotix.sdk.network.model

import com.google.gson.annotations.SerializedName

internal class VerifyPurchaseResponse {
    @SerializedName("id")
    var id: String? = null

    /**
     * Stays null when absent.
     */
    @SerializedName("result")
    var result: String? = null
}
