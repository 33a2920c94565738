@file:JvmName("FeatureConfigKt")

package com.talvotix.sdk.features.model

import com.talvotix.sdk.model.internal.PurchaseLimits
import com.talvotix.sdk.model.internal.ReferrerLimits

/**
 * Extension свойства для получения ограничений по рефереру и покупкам из FeatureTrigger
 */
internal val FeatureTrigger.referrerLimits: ReferrerLimits
    get() {
        // A null id list becomes an empty set, so ReferrerLimits never receives null, and repeated
        // ids collapse to one entry.
        val include = includeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        val exclude = excludeReferrerIds?.map { it.id }?.toSet() ?: emptySet()
        return ReferrerLimits(include, exclude)
    }

internal val FeatureTrigger.purchaseLimits: PurchaseLimits
    get() {
        val excludeIfAll = excludeIfAllPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        val excludeIfAny = excludeIfAnyPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        
        val includeIfAll = includeIfAllPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        val includeIfAny = includeIfAnyPurchased?.map { product -> product.product }?.toSet()
            ?: emptySet()
        
        // Argument order matters here: PurchaseLimits takes both exclude sets before both include
        // sets.
        return PurchaseLimits(excludeIfAll, excludeIfAny, includeIfAll, includeIfAny)
    }
