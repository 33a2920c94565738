package app.ads

import com.talvotix.sdk.ads.AdsRevenuePrecision
import java.math.BigDecimal

/**
 * Applies one ad impression to the stats and returns an updated copy.
 */
class RevenueStateUpdater(
    private val precision: AdsRevenuePrecision,
    private val revenueDelta: BigDecimal,
    private val amount: Long
) : (AdsRevenueStats) -> AdsRevenueStats {

    override fun invoke(current: AdsRevenueStats): AdsRevenueStats {
        // The when must cover every precision; each branch adds 1 to impressionsTotal.
        return when (precision) {
            // revenueDelta goes to both revenueSum and this precision's sum, keeping them
            // consistent. E.g. revenueSum 0.50 with delta 0.25 becomes 0.75, and exactRevenueSum
            // also rises by 0.25. Valid counts rise by amount, not by 1.
            AdsRevenuePrecision.EXACT -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + amount,
                revenueSum = current.revenueSum.add(revenueDelta),
                exactImpressions = current.exactImpressions + 1,
                exactImpressionsValid = current.exactImpressionsValid + amount,
                exactRevenueSum = current.exactRevenueSum.add(revenueDelta)
            )
            AdsRevenuePrecision.ESTIMATED -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + amount,
                revenueSum = current.revenueSum.add(revenueDelta),
                estimatedImpressions = current.estimatedImpressions + 1,
                estimatedImpressionsValid = current.estimatedImpressionsValid + amount,
                estimatedRevenueSum = current.estimatedRevenueSum.add(revenueDelta)
            )
            AdsRevenuePrecision.PUBLISHER_DEFINED -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + amount,
                revenueSum = current.revenueSum.add(revenueDelta),
                publisherDefinedImpressions = current.publisherDefinedImpressions + 1,
                publisherDefinedImpressionsValid = current.publisherDefinedImpressionsValid + amount,
                publisherDefinedRevenueSum = current.publisherDefinedRevenueSum.add(revenueDelta)
            )
            // Undisclosed impressions count toward the totals only; revenueDelta and amount are
            // ignored.
            AdsRevenuePrecision.UNDISCLOSED -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                undisclosedImpressions = current.undisclosedImpressions + 1
            )
            AdsRevenuePrecision.UNKNOWN -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + amount,
                revenueSum = current.revenueSum.add(revenueDelta),
                unknownImpressions = current.unknownImpressions + 1,
                unknownImpressionsValid = current.unknownImpressionsValid + amount,
                unknownRevenueSum = current.unknownRevenueSum.add(revenueDelta)
            )
        }
    }
}
