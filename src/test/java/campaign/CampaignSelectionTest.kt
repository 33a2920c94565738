/*
 * Tests the CampaignSelector rules over the impression tracker's counts, using the selector that
 * CampaignSelectorFactory builds for an initialized SDK instance. setUp gives the selector the
 * bundled context as its fallback campaigns. Each test then sets its own remote campaigns with
 * setAllCampaigns and asks findCampaignImpression, which only searches and counts nothing. The
 * tests move the counters through the SDK's track methods and then expect the same search to
 * return null. The JSON constants in the companion object are parsed into Campaign lists by
 * campaigns, and the default campaigns keep answering by placement alongside them.
 */
package campaign

import app.campaign.CampaignSelectorFactory
import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.CampaignType
import com.talvotix.sdk.model.CampaignsContext
import com.talvotix.sdk.model.ImpressionSource
import com.talvotix.sdk.utils.JsonFacade
import counter.ImpressionScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The selection rules of CampaignSelector over the counts of the tracker, both as the SDK builds them
 * for a Talvotix (CampaignSelectorFactory, ImpressionTrackerFactory). The test context is the
 * bundled default context, and its limits are the ones in force.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignSelectionTest {

    @get:Rule
    val sdk = TalvotixRule()

    private lateinit var talvotix: Talvotix
    /**
     * Rebuilt in setUp before every test, so counters and campaigns never carry over between
     * tests.
     */
    private lateinit var selector: CampaignSelector

    /** The campaigns of the test context, which the stand-in also serves as the remote context. */
    private val contextCampaigns: List<Campaign>
        get() = campaigns(File("src/test/assets", TalvotixRule.CONTEXT_ASSET).readText())

    @Before
    fun setUp() {
        talvotix = sdk.createInitialized()
        // The factory is invoked as a function to build the selector for this instance.
        selector = CampaignSelectorFactory(talvotix)()
        // As setupDefaultContext sets them from the bundled context.
        selector.fallbackCampaigns = contextCampaigns
    }

    @Test
    fun `an event matches a campaign by its id and params, another event or params match none`() {
        selector.setAllCampaigns(contextCampaigns)

        // Level 3 and level 5 match level_offer, while level 2, null params or another event id
        // find nothing.
        val found = selector.findCampaignImpression("level_complete", mapOf("level" to 3))!!
        assertEquals("level_offer", found.campaign.name)
        assertEquals(ImpressionSource.SourceType.EVENT, found.source.type)
        assertFalse(found.isDefaultCampaign)
        // getCampaignForEventSilently returns the Campaign itself rather than an impression.
        assertEquals("level_offer", selector.getCampaignForEventSilently("level_complete", mapOf("level" to 5))?.name)

        assertNull(selector.findCampaignImpression("level_complete", mapOf("level" to 2)))
        assertNull(selector.findCampaignImpression("level_complete", null))
        assertNull(selector.findCampaignImpression("level_failed", mapOf("level" to 3)))
    }

    @Test
    fun `a campaign is not found again once its session impression limit is reached by tracked impressions`() {
        selector.setAllCampaigns(contextCampaigns)
        // level_offer may be shown once a session: searching alone counts no impression.
        repeat(2) {
            assertEquals("level_offer", selector.findCampaignImpression("level_complete", mapOf("level" to 3))?.campaign?.name)
        }

        // The INAPP impression is counted for the campaign found last, which reaches its limit of
        // one per session.
        talvotix.trackImpression(CampaignType.INAPP)

        assertNull(selector.findCampaignImpression("level_complete", mapOf("level" to 3)))
        // The count is kept per source type and scope, so this event source has exactly one
        // impression in the session.
        assertEquals(1, talvotix.campaignsTracker.getAllPresented(ImpressionSource.SourceType.EVENT, ImpressionScope.SESSION))
    }

    @Test
    fun `a daily reset keeps the counters of a campaign named like a scope key`() {
        // daily_rewards is also the key of the daily reward counters.
        selector.setAllCampaigns(campaigns(DAILY_REWARDS_CAMPAIGN))
        // The campaign's impression_limit of one in all is still open here.
        assertEquals("daily_rewards", selector.findCampaignImpression("chest_open", null)?.campaign?.name)
        talvotix.trackImpression(CampaignType.INAPP)

        // After the reset the global count must survive even though the campaign's name equals a
        // scope key, so the search below finds nothing.
        talvotix.campaignsTracker.resetDailyCounters()

        assertNull(selector.findCampaignImpression("chest_open", null))
    }

    @Test
    fun `an interstitial is not found until the rewarded video interval has passed since a rewarded video`() {
        selector.setAllCampaigns(contextCampaigns + campaigns(LEVEL_END_INTERSTITIAL))
        // With 600 seconds as the interval, the interstitial is found before any rewarded video
        // has been shown.
        talvotix.getLimits().rewardedInterstitialIntervalSeconds = 600.0
        assertEquals("level_end_ad", selector.findCampaignImpression("level_end", null)?.campaign?.name)

        // The rv_request search makes the REWARDED_VIDEO impression apply to a rewarded campaign,
        // which starts the 600-second interval.
        selector.findCampaignImpression("rv_request", null)
        talvotix.trackImpression(CampaignType.REWARDED_VIDEO)

        assertNull(selector.findCampaignImpression("level_end", null))
    }

    @Test
    fun `a campaign excluded by a purchased product is not found once the product is bought`() {
        selector.setAllCampaigns(campaigns(SHOP_CAMPAIGNS))
        assertEquals("starter_pack", selector.findCampaignImpression("shop_open", null)?.campaign?.name)

        // The product key "starter" matches the campaign's exclude_if_any_purchased entry.
        talvotix.campaignsTracker.trackInAppPurchase("starter")

        assertNull(selector.findCampaignImpression("shop_open", null))
    }

    @Test
    fun `a purchase opens the temporary limit group that includes it, which caps the type per period`() {
        selector.setAllCampaigns(campaigns(SHOP_CAMPAIGNS))
        // Without the group only inapps_limits (5 a session) apply.
        selector.findCampaignImpression("shop_open", null)
        talvotix.trackImpression(CampaignType.INAPP)
        assertEquals("starter_pack", selector.findCampaignImpression("shop_open", null)?.campaign?.name)

        // no_ads opens group 1: one inapp impression per period.
        talvotix.campaignsTracker.trackInAppPurchase("no_ads")
        assertEquals("starter_pack", selector.findCampaignImpression("shop_open", null)?.campaign?.name)
        talvotix.trackImpression(CampaignType.INAPP)
        assertNull(selector.findCampaignImpression("shop_open", null))
    }

    @Test
    fun `campaign reward and bonus grant limits stop a campaign once granted`() {
        selector.setAllCampaigns(campaigns(GRANT_CAMPAIGNS))
        assertEquals("rv_grant", selector.findCampaignImpression("rv_ask", null)?.campaign?.name)
        assertEquals("bonus_grant", selector.findCampaignImpression("bonus_ask", null)?.campaign?.name)

        // Granting rv_pack reaches rv_grant's session_rv_limit of one, while bonus_grant stays
        // available until bonus_pack is granted.
        talvotix.trackRewardGranted("rv_pack")
        assertNull(selector.findCampaignImpression("rv_ask", null))
        assertEquals("bonus_grant", selector.findCampaignImpression("bonus_ask", null)?.campaign?.name)
        talvotix.trackFreeBonusGranted("bonus_pack")
        assertNull(selector.findCampaignImpression("bonus_ask", null))
    }

    @Test
    fun `an LTO is launched and shown by the trigger whose params matched, not the first with the event's id`() {
        selector.setAllCampaigns(campaigns(LEVEL_SALE))

        // Level 10 matches only the second level_up trigger, which is the one marked is_showing
        // and is_priority_launch.
        assertEquals("level_sale", selector.findCampaignImpression("level_up", mapOf("level" to 10))?.campaign?.name)
        // hasPriority is true only if the level-10 trigger launched the offer, and single() also
        // proves that exactly one offer was launched.
        assertEquals(true, talvotix.limitedOffers.single().hasPriority)
    }

    @Test
    fun `the default campaigns answer by placement while remote campaigns are set, and fully without them`() {
        // While remote campaigns are set, event lookups use only the remote campaigns and the
        // defaults answer only by placement.
        selector.setAllCampaigns(campaigns(SHOP_CAMPAIGNS))

        val remote = selector.findCampaignImpression("shop_open", null)!!
        assertFalse(remote.isDefaultCampaign)
        val byPlacement = selector.findCampaignImpression("app_start", null)!!
        assertEquals("start_interstitial", byPlacement.campaign.name)
        assertTrue(byPlacement.isDefaultCampaign)
        assertEquals(ImpressionSource.SourceType.PLACEMENT, byPlacement.source.type)
        // level_complete is an event of the default context, not a placement, so it finds nothing
        // here.
        assertNull(selector.findCampaignImpression("level_complete", mapOf("level" to 3)))

        // As resetCachedConfig leaves it: no remote campaigns.
        selector.setAllCampaigns(null)
        val byEvent = selector.findCampaignImpression("level_complete", mapOf("level" to 3))!!
        assertEquals("level_offer", byEvent.campaign.name)
        assertTrue(byEvent.isDefaultCampaign)
    }

    @Test
    fun `content lists are filtered by key and by every tag given`() {
        // Every tag given must be on an item for it to be listed, and an empty tag list keeps all
        // items of the key and type.
        fun links(vararg tags: String) = talvotix.getContentList("news", "banner", tags.toList()).map { it.link }

        // The two banner items come back in order from earliest to latest.
        assertEquals(listOf("https://example.com/old", "https://example.com/new"), links())
        assertEquals(listOf("https://example.com/new"), links("sale"))
        assertEquals(listOf("https://example.com/new"), links("latest", "sale"))
        // No item carries both earliest and sale, so the list is empty.
        assertEquals(emptyList<String>(), links("earliest", "sale"))
        // An unknown key gives an empty list, not an error.
        assertEquals(emptyList<String>(), talvotix.getContentList("offers", "banner"))
        assertEquals("https://example.com/old", talvotix.getEarliestContent("news", "banner")?.link)
        assertEquals("https://example.com/new", talvotix.getLatestContent("news", "banner")?.link)
        // A single item is the earliest and the latest whatever its tags.
        assertEquals("https://example.com/tips", talvotix.getLatestContent("news", "tips")?.link)
    }

    /**
     * Both !! fail the test with an exception if a constant does not parse or yields no campaigns.
     */
    private fun campaigns(json: String): List<Campaign> =
        JsonFacade.fromJson(json, CampaignsContext::class.java)!!.parsedCampaigns("test-client")!!

    /**
     * Each constant is a remote context holding only the campaigns that one test needs, and it is
     * passed alone or together with the bundled campaigns to setAllCampaigns.
     */
    private companion object {
        /** A remote context whose only campaign is left out once its own product is bought. */
        const val SHOP_CAMPAIGNS = """
            {"context_built_at": 1735689600.0, "campaigns": [
              {"campaign_type": "inapp", "name": "starter_pack", "exclude_if_any_purchased": [{"key": "starter"}],
               "events": [{"id": "shop_open", "global": {"period": 1}}],
               "nested_campaigns": [{"name": "starter_pack_item", "product_id": "starter", "type": "consumable_product_id", "product_context": {}}]}
            ]}
        """

        /** An interstitial found by an event, which the limits hold back (a placement is not). */
        const val LEVEL_END_INTERSTITIAL = """
            {"context_built_at": 1735689600.0, "campaigns": [
              {"campaign_type": "interstitial", "name": "level_end_ad", "events": [{"id": "level_end", "global": {"period": 1}}],
               "info": {"splashscreen": {"type": "no", "context": {"timeout": 2.0}}}}
            ]}
        """

        /** An inapp campaign shown once in all, whose name is the key of a counter scope. */
        const val DAILY_REWARDS_CAMPAIGN = """
            {"context_built_at": 1735689600.0, "campaigns": [
              {"campaign_type": "inapp", "name": "daily_rewards", "impression_limit": {"global": 1},
               "events": [{"id": "chest_open", "global": {"period": 1}}],
               "nested_campaigns": [{"name": "daily_rewards_coins", "product_id": "coins_100", "type": "consumable_product_id", "product_context": {}}]}
            ]}
        """

        /** An LTO with two level_up triggers: level 5 launches it unshown, level 10 shows it with priority. */
        const val LEVEL_SALE = """
            {"context_built_at": 1735689600.0, "campaigns": [
              {"campaign_type": "limited_time_offer", "name": "level_sale", "tag": {"name": "level"}, "spots": [{"name": "level_spot"}], "duration": 60,
               "triggers": [
                 {"id": "level_up", "global": {"period": 1}, "params": [{"name": "level", "type": "int", "operation": "=", "value": 5}]},
                 {"id": "level_up", "global": {"period": 1}, "params": [{"name": "level", "type": "int", "operation": "=", "value": 10}],
                  "is_showing": true, "is_priority_launch": true}],
               "nested_campaigns": [{"name": "level_sale_pack", "product_id": "level_pack", "type": "non_consumable_product_id", "product_context": {}}]}
            ]}
        """

        /** A reward campaign limited by its session_rv_limit and a bonus one by its session_bonus_limit. */
        const val GRANT_CAMPAIGNS = """
            {"context_built_at": 1735689600.0, "campaigns": [
              {"campaign_type": "rewarded_video", "name": "rv_grant", "session_rv_limit": 1,
               "events": [{"id": "rv_ask", "global": {"period": 1}}],
               "nested_campaigns": [{"name": "rv_grant_pack", "product_id": "rv_pack", "type": "rewarded_product_id", "product_context": {}}]},
              {"campaign_type": "bonus_inapp", "name": "bonus_grant", "session_bonus_limit": 1,
               "events": [{"id": "bonus_ask", "global": {"period": 1}}],
               "nested_campaigns": [{"name": "bonus_grant_pack", "product_id": "bonus_pack", "type": "bonus_product_id", "product_context": {}}]}
            ]}
        """
    }
}
