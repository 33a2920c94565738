/*
 * Converts a stored revenue string to BigDecimal, logging a warning and returning zero when it
 * cannot be parsed.
 */
package com.talvotix.sdk.core.storage

import com.talvotix.sdk.utils.Logger
import java.math.BigDecimal

internal fun parseAdsRevenue(rawValue: String): BigDecimal =
    try {
        BigDecimal(rawValue)
    } catch (exception: NumberFormatException) {
        Logger.logWarning("Failed to parse ads revenue value: $rawValue.")

        BigDecimal.ZERO
    }
