package lto

import com.talvotix.sdk.model.LtoInfo

object CampaignNameSelector : (LtoInfo) -> String {
    override fun invoke(ltoInfo: LtoInfo): String {
        // Key selector: the offer's campaign name.
        return ltoInfo.campaignName
    }
}
