/*
 * Exercises a loaded SDK instance against the test server for campaign lookup, impression and
 * click tracking, and ad impressions. Each track call applies to the campaign of its type that a
 * lookup found last, so every test finds a campaign first. Events sent to the server are read back
 * with awaitEvents and requests with awaitRequests. The expected counts in those calls, or
 * single(), also check that nothing extra was sent.
 */
package com.talvotix.sdk

import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.CustomAdsImpressionData
import com.talvotix.sdk.model.CampaignType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5-7 of the SDK as one whole: find a campaign, track what the app shows of it, and ads. */
@RunWith(RobolectricTestRunner::class)
class TalvotixCampaignTest {

    @get:Rule
    val sdk = TalvotixRule()

    /**
     * Level 3 matches the params of level_offer in the bundled context.
     */
    private val levelThree = mapOf("level" to 3)

    @Test
    fun aDefaultCampaignFoundBeforeTheRemoteContextIsToldInTheContextRequest() {
        val talvotix = sdk.createInitialized()
        // The SDK is only initialized here, so the campaign comes from the bundled default
        // context.
        assertEquals("level_offer", talvotix.campaign("level_complete", levelThree)?.name)
        talvotix.initialSetup()
        val request = sdk.awaitRequests("getContext").single()
        // single() shows that initialSetup sent exactly one getContext request, and that request
        // lists inapp as a denied testing campaign type.
        assertEquals(listOf("inapp"), request["denied_testing_campaign_types"].asJsonArray.map { it.asString })
    }

    @Test
    fun campaignFollowsTheEventParamsAndOnlyNonSilentLookupsCountAndPrepareTheImpression() {
        val talvotix = sdk.createLoaded()
        assertNull(talvotix.campaign("level_complete", mapOf("level" to 2)))
        assertTrue(talvotix.isCampaignAvailableFor("level_offer", "level_complete", levelThree))
        assertFalse(talvotix.isCampaignAvailableFor("premium_offer", "level_complete", levelThree))
        val silent = talvotix.campaign("level_complete", levelThree, silent = true)!!
        // A silent lookup still returns the campaign, and getLastImpression then reports the event
        // name it is given.
        assertEquals("asked", talvotix.getLastImpression(silent, "asked").eventName)

        val found = talvotix.campaign("level_complete", mapOf("level" to 4))!!
        val last = talvotix.getLastImpression(found, "asked")
        // Event parameters come back as strings, so level 4 is read as "4".
        assertEquals(listOf("level_offer", "level_complete", "4"), listOf(last.campaignName, last.eventName, last.parameters?.get("level")))
        // Only the two non-silent lookups counted the event.
        assertEquals(2, last.eventNumber)
    }

    @Test
    fun impressionsAndClicksReachTheStandInThenTheSessionLimitIsReached() {
        val talvotix = sdk.createLoaded()
        talvotix.campaign("level_complete", levelThree)
        talvotix.trackImpression(CampaignType.INAPP)
        // The campaign and each of its nested campaigns.
        val impressions = sdk.awaitEvents("Impression", 3)
        assertEquals(listOf("level_offer", "level_offer_coins", "level_offer_no_ads"), impressions.map { it["campaignName"].asString })
        assertEquals(1, impressions[0]["impressionNumber"].asInt)

        talvotix.trackClick(CampaignType.INAPP)
        talvotix.trackProductClick(CampaignType.INAPP, "coins_100")
        // trackClick reports the campaign, and trackProductClick reports the nested campaign that
        // holds coins_100.
        assertEquals(listOf("level_offer", "level_offer_coins"), sdk.awaitEvents("Click", 2).map { it["campaignName"].asString })
        talvotix.trackImpressionFail(CampaignType.INAPP, "no_network")
        assertEquals("no_network", sdk.awaitEvents("ImpressionFail").single()["reason"].asString)

        // level_offer is shown once a session.
        assertNull(talvotix.campaign("level_complete", levelThree))
    }

    @Test
    fun anAdsProductClickCountsTowardTheClickLimit() {
        val talvotix = sdk.createLoaded()
        // rv_coins may be clicked once.
        talvotix.campaign("rv_request")
        // The impression must come before the ads product click so that the click applies to the
        // rewarded campaign just shown.
        talvotix.trackImpression(CampaignType.REWARDED_VIDEO)
        talvotix.trackAdsProductClick(CampaignType.REWARDED_VIDEO, "coins_rv")
        assertNull(talvotix.campaign("rv_request"))
    }

    @Test
    fun adsImpressionsReachTheStandInAndTheirStatsTheNextContextRequest() {
        val talvotix = sdk.createLoaded()
        // A rewarded video counts as its nested campaign, an interstitial as itself.
        talvotix.campaign("rv_request")
        // The rewarded video impression is reported under its nested campaign rv_coins_50.
        talvotix.trackAdsImpression(CampaignType.REWARDED_VIDEO, ApplovinImpressionData("unit-1", "applovin", "imp-1", 0.25, "exact"))
        assertEquals("rv_coins_50", sdk.awaitEvents("ApplovinAdsImpression").single()["campaignName"].asString)
        talvotix.campaign("app_start")
        talvotix.trackCustomAdsImpression(CampaignType.INTERSTITIAL,
            CustomAdsImpressionData("unit-2", "custom", publisherRevenue = 0.5, publisherCurrency = "usd", precision = "estimated"))
        assertEquals("start_interstitial", sdk.awaitEvents("CustomAdsImpression").single()["campaignName"].asString)

        // update sends the second getContext request, which carries the accumulated ad statistics.
        talvotix.update()
        val stats = sdk.awaitRequests("getContext", 2).last()["ad_impressions_by_precision"].asJsonObject
        // Revenue is grouped first by precision and then by currency, with "exact" read as Exact
        // and "usd" read as USD.
        assertEquals("0.25", stats["Exact"].asJsonObject["USD"].asJsonObject["revenue_sum"].asString)
        assertEquals("0.5", stats["Estimated"].asJsonObject["USD"].asJsonObject["revenue_sum"].asString)
    }
}
