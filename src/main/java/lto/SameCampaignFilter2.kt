package lto

import com.talvotix.sdk.model.LtoInfo

// Matches infos with the same campaign name as this one
internal fun LtoInfo.sameCampaignFilter(): (LtoInfo) -> Boolean = { it.campaignName == this.campaignName }
