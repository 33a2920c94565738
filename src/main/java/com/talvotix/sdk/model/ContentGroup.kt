/*
 * Gson target holding ContentItem entries from items, empty when the key is absent.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class ContentGroup {

    @SerializedName("items")
    var items: List<ContentItem> = listOf()

}
