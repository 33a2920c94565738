/*
 * Folds one ad impression into an AdsRevenueStats value and returns the result of current.copy.
 * Every precision adds one to impressionsTotal and to its own impression counter. Every precision
 * except Undisclosed also adds validDelta to the overall and per-precision valid counts, and adds
 * revenueDelta to revenueSum and to the matching per-precision sum.
 */
package app.ads

import com.talvotix.sdk.ads.AdsRevenuePrecision
import java.math.BigDecimal

/**
 * precision selects the bucket, and revenueDelta and validDelta are what one impression adds. A
 * validDelta of 0 counts the impression without making it valid.
 */
internal class RevenueStateUpdater(
    private val precision: AdsRevenuePrecision,
    private val revenueDelta: BigDecimal,
    private val validDelta: Long
) : (AdsRevenueStats) -> AdsRevenueStats {

    override fun invoke(current: AdsRevenueStats): AdsRevenueStats {
        // This when has no else branch, so it must cover every precision value; adding a new one
        // fails to compile until it gets a branch here.
        return when (precision) {
            // revenueDelta goes to both revenueSum and this precision's sum, keeping them
            // consistent. E.g. revenueSum 0.50 with delta 0.25 becomes 0.75, and exactRevenueSum
            // also rises by 0.25. Valid counts rise by validDelta, not by 1.
            AdsRevenuePrecision.Exact -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + validDelta,
                revenueSum = current.revenueSum.add(revenueDelta),
                exactImpressions = current.exactImpressions + 1,
                exactImpressionsValid = current.exactImpressionsValid + validDelta,
                exactRevenueSum = current.exactRevenueSum.add(revenueDelta)
            )
            // This branch writes the estimated fields the same way Exact writes its own. E.g.
            // estimatedRevenueSum 2.00 with delta 0.40 becomes 2.40, and revenueSum rises by the
            // same 0.40.
            AdsRevenuePrecision.Estimated -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + validDelta,
                revenueSum = current.revenueSum.add(revenueDelta),
                estimatedImpressions = current.estimatedImpressions + 1,
                estimatedImpressionsValid = current.estimatedImpressionsValid + validDelta,
                estimatedRevenueSum = current.estimatedRevenueSum.add(revenueDelta)
            )
            AdsRevenuePrecision.PublisherDefined -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + validDelta,
                revenueSum = current.revenueSum.add(revenueDelta),
                publisherDefinedImpressions = current.publisherDefinedImpressions + 1,
                publisherDefinedImpressionsValid = current.publisherDefinedImpressionsValid + validDelta,
                publisherDefinedRevenueSum = current.publisherDefinedRevenueSum.add(revenueDelta)
            )
            // Undisclosed impressions count toward the totals only; revenueDelta and validDelta are
            // ignored.
            AdsRevenuePrecision.Undisclosed -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                undisclosedImpressions = current.undisclosedImpressions + 1
            )
            // Unlike Undisclosed, Unknown still adds revenue and valid counts, so its revenue
            // shows up in revenueSum.
            AdsRevenuePrecision.Unknown -> current.copy(
                impressionsTotal = current.impressionsTotal + 1,
                impressionsValid = current.impressionsValid + validDelta,
                revenueSum = current.revenueSum.add(revenueDelta),
                unknownImpressions = current.unknownImpressions + 1,
                unknownImpressionsValid = current.unknownImpressionsValid + validDelta,
                unknownRevenueSum = current.unknownRevenueSum.add(revenueDelta)
            )
        }
    }
}
