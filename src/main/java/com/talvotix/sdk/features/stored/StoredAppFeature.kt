/*
 * Feature record with a name and a url, which Gson maps to and from the JSON keys "name" and
 * "url".
 */
package com.talvotix.sdk.features.stored

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class StoredAppFeature(
    @SerializedName("name")
    val name: String,
    @SerializedName("url")
    val url: String
)
