/*
 * Gson request body without SerializedName, so its JSON keys are the field names model and
 * objects, which @Keep stops shrinking from renaming.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep

@Keep
data class StoreParams(
    val model: String,
    val objects: List<Any>
)
