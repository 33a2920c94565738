/*
 * Badge wrapper, filled in by Gson, that pairs a type string with its creative info; both are
 * lateinit.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class BadgeCreativeModel {

    @SerializedName("type")
    lateinit var type: String

    @SerializedName("info")
    lateinit var info: BadgeCreativeInfo

}
