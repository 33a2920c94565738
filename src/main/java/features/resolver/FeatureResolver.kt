/*
 * Resolves each feature configuration to one value by checking the triggers of its options against
 * stored user state: subscription, in-app and authorization status, paying status, referrer and
 * owned products. resolveValues walks the options in order and uses resolveMismatch to skip any
 * option whose trigger conflicts with that state.
 */
package features.resolver

import async.copyNonNullEntries
import campaign.ImpressionTracker
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.features.model.FeatureConfig
import com.talvotix.sdk.features.model.FeatureTrigger
import com.talvotix.sdk.features.model.purchaseLimits
import com.talvotix.sdk.features.model.referrerLimits
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.model.internal.isCorresponds

internal class FeatureResolver(
    private val campaignsTracker: ImpressionTracker,
    private val localStorage: LocalStorage,
    private val generalStorage: GeneralStorage
) {
    /**
     * A null map gives an empty result, and entries that resolve to null are dropped. For example,
     * a feature with no matching option and a null default is left out.
     */
    fun resolveValues(features: Map<String, FeatureConfig>?): Map<String, Any> {
        return features
            ?.mapValues { (_, feature) ->
                // The first option whose trigger matches wins; its missing value falls back to the default.
                feature.options
                    .firstOrNull { !feature.resolveMismatch(it.trigger) }
                    ?.value
                    ?: feature.defaultValue
            }
            ?.copyNonNullEntries()
            .orEmpty()
    }

    // True when any condition of the trigger does not match the current user state.
    private fun FeatureConfig.resolveMismatch(trigger: FeatureTrigger): Boolean {
        // A null status condition counts as a match, because only an explicit false from
        // isCorresponded rejects the option. The referrer and purchase limits reject the option
        // when isCorresponds returns false.
        return trigger.subscriptionStatus?.isCorresponded(SubscriptionState.fromValue(localStorage.subscriptionState)) == false
            || trigger.inappStatus?.isCorresponded(InAppStatus.fromValue(generalStorage.inAppStatus)) == false
            || trigger.authorizationStatus?.isCorresponded(AuthorizationStatus.fromValue(localStorage.authorizationStatus)) == false
            || trigger.payingStatus?.isCorresponded(SubscriptionState.fromValue(localStorage.subscriptionState), InAppStatus.fromValue(generalStorage.inAppStatus)) == false
            || !trigger.referrerLimits.isCorresponds(localStorage.referrer)
            || !trigger.purchaseLimits.isCorresponds(campaignsTracker.getOwnedProductIds())
    }
}
