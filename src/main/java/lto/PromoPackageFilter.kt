/*
 * Returns true only for promo campaigns whose destination is an app with the given package name;
 * anything else returns false.
 */
package lto

import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.LtoPromoCampaign
import com.talvotix.sdk.model.PromoApp

class PromoPackageFilter(private val packageName: String) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return (ltoInfo.campaign as? LtoPromoCampaign)?.destination?.let {
            it is PromoApp && it.packageName == packageName
        } ?: false
    }
}
