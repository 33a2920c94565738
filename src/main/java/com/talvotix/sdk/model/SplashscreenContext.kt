/*
 * Gson model of splash screen timing: timeout, exact, maximum and minimum time, plus a forced
 * flag.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

public class SplashscreenContext {

    /**
     * Fields absent from the JSON keep these defaults of 0.0 and false.
     */
    @SerializedName("timeout")
    public var timeout: Double = 0.0

    @SerializedName("exact_time")
    public var time: Double = 0.0

    @SerializedName("max_time")
    public var maxTime: Double = 0.0

    @SerializedName("min_time")
    public var minTime: Double = 0.0

    @SerializedName("is_forced")
    public var isForced: Boolean = false 
}
