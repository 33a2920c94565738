/*
 * Gson-mapped pair of nullable version bounds read from the JSON keys "from" and "to".
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Kept out of shrinking so Gson reflection still finds these fields.
 */
@Keep
class VersionLimit {
    @SerializedName("from")
    var versionFrom: String? = null

    @SerializedName("to")
    var versionTo: String? = null
}
