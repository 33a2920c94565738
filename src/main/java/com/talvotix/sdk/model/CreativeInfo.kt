/*
 * Gson target for a creative's content, where several JSON keys map to differently named
 * properties: key to id, value to attributes, customs to customAttributes, body to message and url
 * to pageUrl. Every field is nullable, so an absent key leaves null.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class CreativeInfo {

    @SerializedName("key")
    var id: String? = null

    @SerializedName("value")
    var attributes: Map<String, Any>? = null

    @SerializedName("customs")
    var customAttributes: Map<String, Any>? = null

    @SerializedName("lang")
    var language: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("body")
    var message: String? = null

    @SerializedName("close_btn")
    var closeBtn: String? = null

    @SerializedName("action_btn")
    var actionBtn: String? = null

    @SerializedName("portrait")
    var portrait: String? = null

    @SerializedName("landscape")
    var landscape: String? = null

    @SerializedName("close_button_show_timeout")
    var showButtonTimeout: Int? = null

    @SerializedName("url")
    var pageUrl: String? = null
}
