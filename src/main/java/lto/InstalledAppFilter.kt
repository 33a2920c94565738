package lto

import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.PromoApp
import com.talvotix.sdk.model.PromoCampaign
import com.talvotix.sdk.utils.extensions.isAppInstalled

internal class InstalledAppFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        // Null campaigns, or ones that aren't Campaign instances, always yield false.
        val campaign = ltoInfo.campaign as? Campaign
        // Only promo campaigns pointing to an app can be filtered out by an existing installation
        return campaign?.let {
            // The destination is cast again because the is-check doesn't smart-cast it here.
            it is PromoCampaign && it.destination is PromoApp &&
                    owner.context.isAppInstalled((it.destination as PromoApp).packageName)
        } ?: false
    }
}
