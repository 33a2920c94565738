/*
 * Wraps owner.subscriptionFilter and owner.payingStatusFilter as one (LtoInfo) -> Boolean that is
 * true when either check is true.
 */
package lto

import com.talvotix.sdk.model.LtoInfo

internal class SubscriptionChangeFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        // Short-circuits: payingStatusFilter is evaluated only when subscriptionFilter returns false.
        return owner.subscriptionFilter(ltoInfo) || owner.payingStatusFilter(ltoInfo)
    }
}
