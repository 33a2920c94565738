/*
 * Decides whether a referrer id passes both an include list and an exclude list of ids.
 */
package com.talvotix.sdk.model.internal

data class ReferrerLimits(
        val includeIds: Set<String>,
        val excludeIds: Set<String>
)

// An empty set places no restriction on the referrer.
internal fun ReferrerLimits.isCorresponds(referrerId: String?): Boolean {
    /**
     * A null referrer fails any non-empty include set but passes any non-empty exclude set.
     */
    val includeCorresponds = this.includeIds.isEmpty() || referrerId in this.includeIds
    val excludeCorresponds = this.excludeIds.isEmpty() || referrerId !in this.excludeIds
    return includeCorresponds && excludeCorresponds
}
