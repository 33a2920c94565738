/*
 * Returns true when the campaign's paying status requirement doesn't correspond to the stored
 * subscription state together with the general in-app status; missing data returns false.
 */
package lto

import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState

internal class PayingStatusFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.campaign?.info?.payingStatus?.let {
            !it.isCorresponded(SubscriptionState.fromValue(owner.localPrefs.subscriptionState),
                InAppStatus.fromValue(owner.generalPrefs.inAppStatus)
            )
        } ?: false
    }
}
