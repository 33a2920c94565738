/*
 * Holds Gson-mapped impression caps: global, per session, daily, and a count within a period of
 * minutes. @Keep stops the shrinker from removing or renaming it.
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ImpressionLimit {
    @SerializedName("global")
    var globalLimit: Int? = null

    @SerializedName("session")
    var sessionLimit: Int? = null

    /**
     * Accepts either the JSON key daily or day.
     */
    @SerializedName(value = "daily", alternate = ["day"])
    var dailyLimit: Int? = null

    @SerializedName("period_limit")
    var periodLimit: Int? = null

    @SerializedName("period")
    var periodInMinutes: Long? = null
}
