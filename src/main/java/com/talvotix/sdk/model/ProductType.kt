/*
 * Product kinds read from JSON by their serialized names. NestedCampaign.limits maps each kind to
 * a limit family. SUBSCRIPTION maps to none. A type field that matches no constant is read as
 * null.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName

enum class ProductType {
    @SerializedName("consumable_product_id")
    CONSUMABLE,
    @SerializedName("non_consumable_product_id")
    NON_CONSUMABLE,
    @SerializedName("subscription_product_id")
    SUBSCRIPTION,
    @SerializedName("rewarded_product_id")
    REWARDED,
    @SerializedName("bonus_product_id")
    BONUS,
    @SerializedName("info_product_id")
    INFO,
    @SerializedName("external_product_id")
    EXTERNAL_LINK,
    @SerializedName("deeplink_product_id")
    DEEP_LINK,
    @SerializedName("cross_promo_product_id")
    CROSS_PROMO
}
