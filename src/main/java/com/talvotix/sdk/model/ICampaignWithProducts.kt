/*
 * Sealed ICampaign subtype that adds a list of CampaignProduct entries.
 */
package com.talvotix.sdk.model

sealed interface ICampaignWithProducts : ICampaign {
    val products: List<CampaignProduct>
}
