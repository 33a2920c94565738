/*
 * Returns true when the offer's campaign name exactly equals the given name.
 */
package lto

import com.talvotix.sdk.model.LtoInfo

class CampaignNameFilter(private val name: String) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.campaignName == name
    }
}
