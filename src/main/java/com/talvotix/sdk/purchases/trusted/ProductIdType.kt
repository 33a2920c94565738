/*
 * Enumerates the three product ID kinds, each holding a snake_case string in its value field.
 */
package com.talvotix.sdk.purchases.trusted

import androidx.annotation.Keep

@Keep
enum class ProductIdType(val value: String) {
    ConsumableProductId("consumable_product_id"),
    NonConsumableProductId("non_consumable_product_id"),
    SubscriptionProductId("subscription_product_id")
}
