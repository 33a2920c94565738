/*
 * Returns true for offers covering productId once any reward limit is hit: the nested campaign's
 * activation limit, the campaign's own reward count, or a partner reward no longer being allowed.
 */
package lto

import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.NestedCampaign
import counter.NestedScope
import campaign.CampaignFilter

internal class NestedRewardFilter(private val owner: LtoManager, private val productId: String) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        val campaign = ltoInfo.campaign ?: return false
        val ids = owner.getProductIds(campaign) ?: return false
        // Offers whose product IDs lack productId are never matched, whatever their limits.
        if (!ids.contains(productId)) {
            return false
        }

        val nestedCampaign: NestedCampaign? = (ltoInfo.campaign as? Campaign)
            ?.nestedCampaigns
            ?.find { it.productId == productId }
        // Only a positive limit counts; e.g. limit 3 with 3 recorded activations gives true, with
        // 2 gives false.
        val rewardOverAfterActivationLimitReached = (nestedCampaign != null && nestedCampaign.rewardOverAfterWatchLimit != null) &&
                nestedCampaign.rewardOverAfterWatchLimit.toInt() > 0 &&
                nestedCampaign.rewardOverAfterWatchLimit.toInt() <= owner.campaignsTracker.nestedCampaignCounters.getCount(nestedCampaign.name, NestedScope.ACTIVATION)
        // A zero or missing count disables this check; otherwise stored rewards for the offer name
        // reaching it gives true.
        val rewardOverAfterCampaignRewardLimitReached = ltoInfo.campaign?.ltoContext?.stopRewardAfterWatchingCount?.let {
            it.toInt() > 0 && owner.ltoPrefs.getCampaignRewardsCount(ltoInfo.campaign?.offerName!!) >= it.toInt()
        } ?: false
        val notAfterPartnerReward = ltoInfo.campaign?.let {
            !CampaignFilter.isRewardGrantAllowed(it, owner.campaignsTracker.rewardCounters)
        } ?: false
        return rewardOverAfterCampaignRewardLimitReached || notAfterPartnerReward ||
                rewardOverAfterActivationLimitReached
    }
}
