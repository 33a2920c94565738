/*
 * Card-style creative parsed by Gson, each property bound to its JSON key through SerializedName.
 * Every field is nullable and defaults to null, so a missing key stays null.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

data class CardCreativeInfo(
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("action_btn")
    val actionBtn: String? = null,
    @SerializedName("close_btn")
    val closeBtn: String? = null,
    @SerializedName("image")
    var imageUrl: String? = null,
    @SerializedName("lottie")
    var lottieUrl: String? = null,
    @SerializedName("compressed_lottie")
    var compressedLottieUrl: String? = null,
    @SerializedName("customs")
    var attributes: Map<String, Any>? = null,
)
