/*
 * Creative background read from JSON, where omitted keys keep the defaults: no color, opacity 100
 * and no blur.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class CreativeBackground {

    @SerializedName("color")
    var color: String? = null

    @SerializedName("opacity")
    var opacity: Int = 100

    @SerializedName("is_blurred")
    var isBlurred: Boolean = false
}
