/*
 * Gson target for the token reply.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal class TokenResponse {

    @SerializedName("id")
    var id: String? = null

    /**
     * The token arrives under the JSON key result.
     */
    @SerializedName("result")
    var token: String? = null
}
