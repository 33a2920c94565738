/*
 * Sealed root of campaign types, whose implementers must share its module and package.
 */
package com.talvotix.sdk.model

sealed interface ICampaign {
    val info: CampaignInfo
}
