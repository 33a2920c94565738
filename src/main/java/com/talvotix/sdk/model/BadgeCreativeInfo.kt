/*
 * Badge creative data filled in by Gson: a tag, display text, timer options and media URLs. Every
 * field except tag is nullable.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class BadgeCreativeInfo {

    /**
     * Being lateinit, tag throws UninitializedPropertyAccessException if it is read before Gson
     * sets it.
     */
    @SerializedName("tag")
    lateinit var tag: String

    @SerializedName("is_timer_hidden")
    var isTimerHidden: Boolean? = null

    @SerializedName("text")
    var labelText: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("last_minutes_timer")
    var lastMinutesTimer: Int? = null

    /**
     * Reads the JSON key "value" as a free-form map of attributes.
     */
    @SerializedName("value")
    var attributes: Map<String, Any>? = null

    @SerializedName("image")
    var imageUrl: String? = null

    @SerializedName("lottie")
    var lottieUrl: String? = null

    @SerializedName("compressed_lottie")
    var compressedLottieUrl: String? = null
}
