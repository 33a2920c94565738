/*
 * Gson model of a splash screen: its type, optional timing context and custom attributes taken
 * from "customs".
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

public class SplashscreenModel {
    /**
     * Reading type before Gson has set it throws.
     */
    @SerializedName("type")
    public lateinit var type: String

    @SerializedName("context")
    public var context: SplashscreenContext? = null
    
    @SerializedName("customs")
    public var attributes: Map<String, Any>? = null
}
