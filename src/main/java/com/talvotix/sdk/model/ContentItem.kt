/*
 * One Gson-parsed content entry; previews and tags stay empty lists when their keys are missing.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class ContentItem {

    /**
     * Being lateinit, reading key throws UninitializedPropertyAccessException if Gson never set
     * it.
     */
    @SerializedName("key")
    lateinit var key: String

    @SerializedName("link")
    var link: String? = null

    @SerializedName("previews")
    var previews: List<String> = listOf()

    @SerializedName("tags")
    var tags: List<String> = listOf()

}
