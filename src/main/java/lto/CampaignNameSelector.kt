package lto

import com.talvotix.sdk.model.LtoInfo

object CampaignNameSelector : (LtoInfo) -> String? {
    override fun invoke(ltoInfo: LtoInfo): String? {
        // Key selector; an LtoInfo without a campaign name yields null.
        return ltoInfo.campaignName
    }
}
