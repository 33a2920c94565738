/*
 * Returns true only for bonus campaigns whose product IDs, as resolved by the owner, contain the
 * given campaign name.
 */
package lto

import com.talvotix.sdk.model.LtoBonusCampaign
import com.talvotix.sdk.model.LtoInfo

internal class BonusCampaignFilter(private val owner: LtoManager, private val campaignName: String) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.campaign is LtoBonusCampaign &&
                owner.getProductIds(ltoInfo.campaign!!).contains(campaignName)
    }
}
