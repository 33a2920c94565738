/*
 * Runs one lookup per resume: onResume asks the SDK for the campaign of EVENT with a level
 * parameter, stores it in campaign and hands an in-app campaign to SimpleCampaignPresenter. The
 * presenter calls back into this activity as CampaignPresenterCallback, and each callback passes
 * what happened on to the SDK's trackers. Nothing is tracked unless callback = this is passed to
 * the presenter.
 */
package com.talvotix.example

import android.app.Activity
import com.talvotix.example.ExampleApplication.Companion.log
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.InAppCampaign
import com.talvotix.sdk.presenter.CampaignPresenterCallback
import com.talvotix.sdk.presenter.SimpleCampaignPresenter

/**
 * A level is complete: the activity asks the SDK for a campaign, shows it and tracks what the user
 * does with it.
 */
class ExampleActivity : Activity(), CampaignPresenterCallback {

    /**
     * A getter, not a field: it reads the application's instance on each use, which
     * Application.onCreate has already set.
     */
    private val talvotix get() = (application as ExampleApplication).talvotix
    private val presenter = SimpleCampaignPresenter()

    /** The campaign that the SDK found for the event, if any. */
    var campaign: Campaign? = null
        private set

    override fun onResume() {
        super.onResume()
        val params = mapOf<String, Any>("level" to 3)
        val campaign = talvotix.campaign(EVENT, params)
        this.campaign = campaign
        log("campaign(\"$EVENT\", $params) found: ${campaign?.let { "${it.name} (${it.type})" } ?: "none"}")
        // Any other type, or no campaign, is only logged and stays in campaign.
        if (campaign is InAppCampaign) {
            presenter.presentInAppCampaign(this, campaign, callback = this) { product ->
                log("product chosen: ${product.productId}")
                // The product tap is tracked with the campaign's type, apart from the button click
                // that onCampaignClick tracks.
                talvotix.trackProductClick(campaign.type, product.productId)
            }
        }
    }

    override fun onCampaignImpression(type: CampaignType) {
        log("shown: impression of $type tracked")
        talvotix.trackImpression(type)
    }

    override fun onCampaignImpressionFail(campaignType: CampaignType, reason: String) {
        log("not shown: $reason")
        talvotix.trackImpressionFail(campaignType, reason)
    }

    override fun onCampaignClick(type: CampaignType) {
        log("clicked: click of $type tracked")
        talvotix.trackClick(type)
    }

    /**
     * Closing is only logged; nothing is sent.
     */
    override fun onCampaignClose(type: CampaignType) {
        log("closed")
    }

    override fun onDialogClose() {
    }

    companion object {
        const val EVENT = "level_complete"
    }
}
