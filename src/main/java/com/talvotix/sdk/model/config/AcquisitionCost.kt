/*
 * Builds a normalized acquisition-cost record from Adjust or AppsFlyer attribution fields. It
 * returns the shared empty None whenever the cost model is unsupported or the amount is missing or
 * negative. Both factories first reduce the model to a lowercase member of supportedModels. Both
 * default a blank currency to USD.
 */
package com.talvotix.sdk.model.config

import java.math.BigDecimal
import java.util.Locale

data class AcquisitionCost(
    val value: String? = null,
    val currency: String? = null,
    val model: String? = null,
    val mmp: String? = null
) {
    companion object {
        val None: AcquisitionCost = AcquisitionCost()

        private val supportedModels = setOf("cpi", "cpc", "cpm", "cpa")
        private const val DEFAULT_CURRENCY = "USD"

        /**
         * Trims and upper-cases the currency, so " eur" becomes "EUR"; null or blank gives
         * DEFAULT_CURRENCY.
         */
        private fun normalizeCurrency(value: String?): String =
            value?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT) ?: DEFAULT_CURRENCY

        /**
         * Trims and lower-cases the model, so " CPI " gives "cpi", while "cpv" or null gives null.
         */
        private fun normalizeModel(value: String?): String? {
            val normalized = value?.trim()?.lowercase(Locale.ROOT) ?: return null
            return normalized.takeIf { it in supportedModels }
        }

        fun fromAdjust(costAmount: Double?, costType: String?, costCurrency: String?): AcquisitionCost {
            val modelValue = normalizeModel(costType) ?: return None
            // Rejects NaN, infinities and negatives. stripTrailingZeros with toPlainString turns
            // 2.50 into "2.5" and 100.0 into "100" rather than exponent form.
            val amount = costAmount?.takeIf { it.isFinite() && it >= 0.0 } ?: return None
            return AcquisitionCost(
                value = BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString(),
                currency = normalizeCurrency(costCurrency),
                model = modelValue,
                mmp = "adjust"
            )
        }

        fun fromAppsFlyer(
            costCentsUsd: Long?,
            costValue: String?,
            costModel: String?,
            costCurrency: String?
        ): AcquisitionCost {
            val modelValue = normalizeModel(costModel) ?: return None

            // Cents take precedence over costValue and always yield USD whatever costCurrency
            // says, e.g. 1250 becomes "12.5".
            if (costCentsUsd != null) {
                return if (costCentsUsd < 0L) {
                    None
                } else {
                    AcquisitionCost(
                        value = BigDecimal.valueOf(costCentsUsd)
                            .movePointLeft(2)
                            .stripTrailingZeros()
                            .toPlainString(),
                        currency = "USD",
                        model = modelValue,
                        mmp = "appsflyer"
                    )
                }
            }

            // Commas become dots, so "1,5" is stored as "1.5"; the value stays a string and is not
            // parsed as a number.
            val normalizedValue = costValue
                ?.takeIf { it.isNotBlank() }
                ?.replace(',', '.')
                ?: return None
            // Leading whitespace is skipped for the sign check, so " -3" is also rejected.
            if (normalizedValue.trimStart().startsWith("-")) return None

            return AcquisitionCost(
                value = normalizedValue,
                currency = normalizeCurrency(costCurrency),
                model = modelValue,
                mmp = "appsflyer"
            )
        }
    }
}
