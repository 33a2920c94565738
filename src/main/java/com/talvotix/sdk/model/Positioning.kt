/*
 * Gson model for placement rules: a period, a fixed position list and a start and end position.
 * All of them are nullable.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

class Positioning {
    @SerializedName("period")
    var period: Int? = null

    @SerializedName("in_list")
    var fixedPositions: Array<Int?>? = null

    @SerializedName("from_value")
    var startPosition: Int? = null

    @SerializedName("to_value")
    var endPosition: Int? = null
}
