/*
 * Sealed ICampaign subtype for campaigns that also carry a Creative.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

sealed interface ICampaignWithCreative : ICampaign {
    val creative: Creative
}
