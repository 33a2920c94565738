/*
 * Default product parsed by Gson and protected from shrinking by Keep; productId throws if read
 * unset, while productContext falls back to an empty map.
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class DefaultProduct {

    @SerializedName("product_id")
    lateinit var productId: String

    @SerializedName("type")
    var type: ProductType? = null

    @SerializedName("product_context")
    var productContext: Map<String, Any> = emptyMap()
}
