/*
 * Holds running impression counts and revenue sums for one currency, both overall and split by
 * revenue precision. The tracker keeps one record per currency code and replaces the whole record
 * on each update.
 */
package app.ads

import java.math.BigDecimal

internal data class AdsRevenueStats(
    val revenueSum: BigDecimal,
    val impressionsTotal: Long,
    val impressionsValid: Long,
    val exactImpressions: Long,
    val exactImpressionsValid: Long,
    val exactRevenueSum: BigDecimal,
    val estimatedImpressions: Long,
    val estimatedImpressionsValid: Long,
    val estimatedRevenueSum: BigDecimal,
    val publisherDefinedImpressions: Long,
    val publisherDefinedImpressionsValid: Long,
    val publisherDefinedRevenueSum: BigDecimal,
    val undisclosedImpressions: Long,
    val unknownImpressions: Long,
    val unknownImpressionsValid: Long,
    val unknownRevenueSum: BigDecimal
)
