package lto

import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.config.SubscriptionState

// Matches infos whose campaign subscription status doesn't correspond to the current subscription state
internal fun LtoManager.notSubscribedFilter(): (LtoInfo) -> Boolean = {
    when (it.campaign?.info?.subscriptionStatus?.isCorresponded(SubscriptionState.fromValue(localPrefs.subscriptionValue()))) {
        // Only an explicit false matches; a missing campaign, info or status never does.
        false -> true
        else -> false
    }
}
