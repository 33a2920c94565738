package com.talvotix.sdk.model.internal

/**
 * @hide
 */
internal fun PurchaseLimits.isCorresponds(purchases: Set<String>) = (includeIfAll.isEmpty() || purchases.containsAll(includeIfAll))
        && (includeIfAny.isEmpty() || includeIfAny.any { it in purchases })
        && (excludeIfAll.isEmpty() || !purchases.containsAll(excludeIfAll))
        && !excludeIfAny.any { it in purchases }
