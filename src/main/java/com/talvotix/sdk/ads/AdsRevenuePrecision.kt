package com.talvotix.sdk.ads

import androidx.annotation.Keep

/**
 * The precision of the reported data
 */
@Keep
enum class AdsRevenuePrecision(val rawValue: String) {
    /**
     * The revenue is the exact amount in the currency.
     */
    Exact("Exact"),

    /**
     * The revenue is an estimate.
     */
    Estimated("Estimated"),

    /**
     * The revenue is defined by the publisher.
     */
    PublisherDefined("PublisherDefined"),

    /**
     * The revenue is not disclosed
     */
    Undisclosed("Undisclosed"),

    /**
     * The revenue precision is unknown
     */
    Unknown("Unknown");

    companion object {
        /**
         * Helper factory to normalize the precision value to the enumeration
         */
        internal fun create(rawValue: String?): AdsRevenuePrecision {
            // Matching is exact and case-sensitive. Null, "Exact" and any unrecognised string fall
            // back to Exact, not Unknown.
            return when (rawValue) {
                Estimated.rawValue -> Estimated
                PublisherDefined.rawValue -> PublisherDefined
                Undisclosed.rawValue -> Undisclosed
                Unknown.rawValue -> Unknown
                else -> Exact
            }
        }
    }
}
