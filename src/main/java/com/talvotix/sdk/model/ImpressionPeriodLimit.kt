/*
 * Holds one nullable count that Gson maps from the JSON key period.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

data class ImpressionPeriodLimit(
    @SerializedName("period")
    val count: Int? = null
)
