/*
 * Sealed ICampaign subtype that adds an offer name and an LtoContext.
 */
package com.talvotix.sdk.model

sealed interface ILtoCampaign : ICampaign {
    val offerName: String
    val ltoContext: LtoContext
}
