/*
 * Keeps the names of watched campaigns. After an app install or a purchase, it filters each
 * campaign's nested campaigns again against the current purchase, subscription, in-app,
 * authorization and referrer state. When the result differs from the stored impression, it updates
 * both tracker impression maps and emits the rebuilt campaign on one shared subject, and each
 * subscriber sees only its own name. An LTO campaign whose nested list becomes empty also has its
 * offers completed.
 */
package campaign

import android.app.Application
import com.talvotix.sdk.core.storage.GeneralStorage
import com.talvotix.sdk.core.storage.LocalStorage
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.ILtoCampaign
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import lto.CampaignNameFilter
import lto.LtoManager

internal class CampaignUpdateHandler(
    private val context: Application,
    private val campaignsTracker: ImpressionTracker,
    private val ltoCampaignManager: LtoManager,
    private val localPrefs: LocalStorage,
    private val generalPrefs: GeneralStorage
) {

    /**
     * A PublishSubject keeps no history, so a subscriber sees only the updates emitted after it
     * subscribes.
     */
    private val updateSubject: PublishSubject<Campaign> = PublishSubject.create()
    /**
     * Because this is a set, a name subscribed twice has one entry, and a single unsubscribe stops
     * the checks for both callers.
     */
    private val pendingNames: MutableSet<String> = LinkedHashSet()

    fun subscribeUpdates(campaignName: String): Observable<Campaign> {
        pendingNames.add(campaignName)
        val matcher = CampaignNameMatcher(campaignName)
        return updateSubject.filter(matcher)
    }

    fun unsubscribeUpdates(campaignName: String) {
        // This only stops future checks, and an Observable already returned stays open.
        pendingNames.remove(campaignName)
    }

    /**
     * A new app can drop cross-promo nested campaigns, so the observed campaigns are checked again.
     */
    fun onNewPackageInstall(packageName: String) {
        Logger.log("CampaignUpdateHandler: onNewPackageInstall() packageName=$packageName")
        trackCurrentCampaigns()
    }

    fun trackSinglePurchase(productId: String) {
        Logger.log("CampaignUpdateHandler: trackSinglePurchase() productId=$productId")
        trackCurrentCampaigns()
    }

    fun trackCurrentCampaigns() {
        for (campaignName in pendingNames) {
            // The campaign is read from nestedCampaigns, which this loop never writes, so each
            // pass filters the full nested list again. Names without a campaign or an impression
            // are skipped.
            val campaign = campaignsTracker.nestedCampaigns[campaignName] ?: continue
            val impression = campaignsTracker.impressionsByCampaign[campaignName] ?: continue

            val filteredNested = CampaignFilter.filterNestedCampaigns(
                campaign = campaign,
                context = context,
                counter = campaignsTracker.nestedCampaignCounters,
                purchases = campaignsTracker.getOwnedProductIds(),
                subsStatus = SubscriptionState.fromValue(localPrefs.subscriptionState),
                inAppStatus = InAppStatus.fromValue(generalPrefs.inAppStatus),
                authStatus = AuthorizationStatus.fromValue(localPrefs.authorizationStatus),
                referrer = localPrefs.prefs.getString("referrer", null)
            )

            if (campaign is ILtoCampaign && filteredNested.isEmpty()) {
                val offerName = campaign.offerName
                ltoCampaignManager.completeOffers(CampaignNameFilter(offerName))
            }

            if (filteredNested != impression.campaign.nestedCampaigns) {
                val updated = campaign.copyCampaign(filteredNested)
                val newImpression = impression.copy(campaign = updated)
                campaignsTracker.campaignImpressions[newImpression.campaign.type] = newImpression
                campaignsTracker.impressionsByCampaign[newImpression.campaign.name] = newImpression
                Logger.log("CampaignUpdateHandler: update event")
                updateSubject.onNext(updated)
            }
        }
    }
}
