/*
 * Returns true for offers sharing the target offer's campaign name.
 */
package lto

import com.talvotix.sdk.model.LtoInfo

class SameCampaignFilter(private val target: LtoInfo) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.campaignName == target.campaignName
    }
}
