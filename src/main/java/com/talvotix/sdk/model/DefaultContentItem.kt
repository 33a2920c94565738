/*
 * Default content entry parsed by Gson; Keep stops code shrinking from removing or renaming its
 * members. All four fields are lateinit, so reading one whose key was missing throws.
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class DefaultContentItem {

    @SerializedName("name")
    lateinit var name: String

    @SerializedName("type")
    lateinit var type: String

    @SerializedName("filename")
    lateinit var filename: String

    @SerializedName("image")
    lateinit var image: String
}
