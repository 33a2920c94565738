/*
 * Enum of time zone bases, mapped from the JSON strings UTC and CLIENT.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

enum class Timezone {
    @SerializedName("UTC")
    UTC,
    @SerializedName("CLIENT")
    CLIENT
}
