/*
 * Turns ad impression data objects into per-currency revenue statistics kept in AdsRevenueStorage.
 * shouldTrackBy reduces each supported data type to a revenue, a precision label and a currency,
 * and rejects currencies that are not in CurrencyCodes.codes. It then maps the label to
 * AdsRevenuePrecision and folds the impression into the stored record for that currency. The
 * storage read and write happen under storage.lock, which getStats also takes, so concurrent
 * updates cannot overwrite each other's counts.
 */
package app.ads

import com.talvotix.sdk.ads.AdsRevenuePrecision
import com.talvotix.sdk.analytics.model.AdsImpressionData
import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.CustomAdsImpressionData
import com.talvotix.sdk.analytics.model.IronSourceImpressionData
import com.talvotix.sdk.analytics.model.MoPubImpressionData
import com.talvotix.sdk.core.storage.AdsRevenueStorage
import com.talvotix.sdk.utils.Logger
import java.math.BigDecimal

internal class AdsRevenueTracker(private val storage: AdsRevenueStorage) {

    /**
     * Reads under the same lock as shouldTrackBy, so it never sees a partly applied update.
     */
    fun getStats(): Map<String, AdsRevenueStats> = synchronized(storage.lock) {
        storage.getStatsByCurrency()
    }

    /**
     * Returns false only when the currency is missing or unknown. Unsupported data types return
     * true without touching storage.
     */
    fun shouldTrackBy(data: AdsImpressionData): Boolean {
        // Non-finite doubles (NaN, infinity) become null revenue, which BigDecimal.valueOf would
        // otherwise reject with an exception. Applovin and IronSource amounts are always treated
        // as USD.
        val input = when (data) {
            is ApplovinImpressionData -> RevenueInput(
                revenue = data.revenue?.takeIf { it.isFinite() }?.let { BigDecimal.valueOf(it) },
                precision = data.precision,
                currency = "USD",
            )

            is MoPubImpressionData -> RevenueInput(
                revenue = data.publisherRevenue?.takeIf { it.isFinite() }?.let { BigDecimal.valueOf(it) },
                precision = data.precision,
                currency = data.currency,
            )

            is CustomAdsImpressionData -> RevenueInput(
                revenue = data.publisherRevenue?.takeIf { it.isFinite() }?.let { BigDecimal.valueOf(it) },
                precision = data.precision,
                currency = data.publisherCurrency,
            )

            is IronSourceImpressionData -> RevenueInput(
                revenue = data.revenue?.takeIf { it.isFinite() }?.let { BigDecimal.valueOf(it) },
                precision = data.precision,
                currency = "USD",
            )

            else -> return true
        }

        // Uppercasing lets "usd" match. A null currency is logged as "null".
        val currency = input.currency?.uppercase()
        if (currency == null || !CurrencyCodes.codes.contains(currency)) {
            Logger.logWarning("Can't track ads impression. Invalid revenue currency: $currency")
            return false
        }
        // Matching ignores case. A null or unrecognised label, such as "approx", falls through to
        // Unknown.
        val precision = when (input.precision?.uppercase()) {
            "PUBLISHERDEFINED" ->
                AdsRevenuePrecision.PublisherDefined
            "EXACT" ->
                AdsRevenuePrecision.Exact
            "ESTIMATED" ->
                AdsRevenuePrecision.Estimated
            "UNDISCLOSED" ->
                AdsRevenuePrecision.Undisclosed
            else ->
                AdsRevenuePrecision.Unknown
        }

        val isValid = input.revenue != null
        // Undisclosed revenue is counted as an impression without a valid revenue
        val countRevenue = (isValid && precision != AdsRevenuePrecision.Undisclosed)
        val revenueToAdd = if (countRevenue) {
            input.revenue ?: BigDecimal.ZERO
        } else {
            BigDecimal.ZERO
        }

        // Built outside the lock so that the lock covers only the storage access. The last
        // argument is the valid-impression increment, either 0 or 1.
        val updateState = RevenueStateUpdater(
            precision,
            revenueToAdd,
            if (countRevenue) 1L else 0L
        )

        synchronized(storage.lock) {
            val statsByCurrency = storage.getStatsByCurrency()
            // The first impression seen in a currency starts from an all-zero record.
            val record = statsByCurrency[currency] ?: AdsRevenueStats(
                revenueSum = BigDecimal.ZERO,
                impressionsTotal = 0L,
                impressionsValid = 0L,
                exactImpressions = 0L,
                exactImpressionsValid = 0L,
                exactRevenueSum = BigDecimal.ZERO,
                estimatedImpressions = 0L,
                estimatedImpressionsValid = 0L,
                estimatedRevenueSum = BigDecimal.ZERO,
                publisherDefinedImpressions = 0L,
                publisherDefinedImpressionsValid = 0L,
                publisherDefinedRevenueSum = BigDecimal.ZERO,
                undisclosedImpressions = 0L,
                unknownImpressions = 0L,
                unknownImpressionsValid = 0L,
                unknownRevenueSum = BigDecimal.ZERO
            )

            val updated = updateState(record)
            // Saves the whole map with this currency's entry replaced. Without the lock around
            // both the read and the save, two concurrent calls could each save a stale map.
            storage.saveStatsByCurrency(statsByCurrency + (currency to updated))
        }
        return true
    }
}
