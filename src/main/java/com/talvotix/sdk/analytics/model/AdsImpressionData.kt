package com.talvotix.sdk.analytics.model

/**
 * All fields are nullable; an implementation may override them as non-null.
 */
interface AdsImpressionData {
    /**
     * AD Unit ID
     * */
    val id: String?
    val network: String?
    /**
     * The unique identifier of the impression
     */
    val impressionId: String?
}
