/*
 * Two banner placements, which Gson serializes as "top" and "bottom".
 */
package com.talvotix.sdk.model.internal

import com.google.gson.annotations.SerializedName

enum class BannerPosition {
    @SerializedName("top")
    TOP,
    @SerializedName("bottom")
    BOTTOM
}
