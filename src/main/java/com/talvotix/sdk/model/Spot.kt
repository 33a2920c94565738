/*
 * Gson model of a named spot; reading name before it is set throws.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

public class Spot{
    @SerializedName("name")
    public lateinit var name: String
}
