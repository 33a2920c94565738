/*
 * Returns true when the campaign's purchase limits don't correspond to the product IDs the tracker
 * records as owned.
 */
package lto

import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.internal.isCorresponds

internal class PurchaseLimitFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.campaign?.info?.purchaseLimits?.let {
            !it.isCorresponds(owner.campaignsTracker.getOwnedProductIds())
        } ?: false
    }
}
