/*
 * The current state is read from owner.localPrefs on every call and converted by
 * SubscriptionState.fromValue, so a changed state affects the next filtering without building a
 * new filter.
 */
package lto

import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.config.SubscriptionState

// Matches infos whose campaign subscription status doesn't correspond to the current subscription state
internal class SubscriptionStatusFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(it: LtoInfo): Boolean = when (it.campaign?.info?.subscriptionStatus?.isCorresponded(SubscriptionState.fromValue(owner.localPrefs.subscriptionState))) {
        // Only an explicit false matches; a missing campaign, info or status never does.
        false -> true
        else -> false
    }
}
