package com.talvotix.sdk.model.internal

/**
 * @hide
 */
data class PurchaseLimits(
    val excludeIfAll: Set<String>,
    val excludeIfAny: Set<String>,
    val includeIfAll: Set<String>,
    val includeIfAny: Set<String>
)

/**
 * @hide
 */
internal fun PurchaseLimits.isCorresponds(purchases: Set<String>) = (includeIfAll.isEmpty() || purchases.containsAll(includeIfAll))
        && (includeIfAny.isEmpty() || includeIfAny.any { it in purchases })
        && (excludeIfAll.isEmpty() || !purchases.containsAll(excludeIfAll))
        && !excludeIfAny.any { it in purchases }
