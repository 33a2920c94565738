/*
 * Creative record combining a required type with optional info and background, which stay null
 * when missing.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class CreativeModel {

    /**
     * Reading type before Gson has set it throws.
     */
    @SerializedName("type")
    lateinit var type: String

    @SerializedName("info")
    var info: CreativeInfo? = null

    @SerializedName("background")
    var background: CreativeBackground? = null
}
