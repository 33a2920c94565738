/*
 * Checks that rewards, free bonuses and ordinary product use count toward the nested per-session
 * limits of the test context. A campaign drops a nested product once that product's limit of 1 is
 * reached, and it disappears when no nested product remains. Impression tracking alone does not
 * count toward the reward limit. Income, expense and correction transactions reach the server as
 * Transaction events.
 */
package com.talvotix.sdk

import com.talvotix.sdk.analytics.model.ApplovinImpressionData
import com.talvotix.sdk.analytics.model.BonusInfo
import com.talvotix.sdk.analytics.model.ProductInfo
import com.talvotix.sdk.model.AnalyticsConfiguration
import com.talvotix.sdk.model.CampaignType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 9: rewards, bonuses and product use count toward the nested limits of the test context
 * (rv_coins_50 session_rv_limit 1, daily_gift_coins session_bonus 1, daily_gift_tip session_limit 1),
 * and virtual-currency transactions reach the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixRewardsTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun rewardBonusAndProductUseReachTheirNestedLimits() {
        val talvotix = sdk.createLoaded()
        // rv_coins is offered until the coins_rv reward is granted, and with a session_rv_limit of
        // 1 that single grant hides the campaign.
        assertEquals("rv_coins", talvotix.campaign("rv_request")?.name)
        talvotix.trackRewardGranted("coins_rv")
        assertNull(talvotix.campaign("rv_request"))

        assertEquals("daily_gift", talvotix.campaign("bonus_check")?.name)
        talvotix.trackFreeBonusGranted("gift_50")
        // After the bonus, daily_gift_coins has reached its limit and only daily_gift_tip remains
        // nested.
        assertEquals(listOf("daily_gift_tip"), talvotix.campaign("bonus_check")?.nestedCampaigns?.map { it.name })
        talvotix.trackOrdinaryProductUsed("tip_info")
        // Using tip_info reaches the tip's limit of 1, which leaves no nested product, so
        // bonus_check finds no campaign.
        assertNull(talvotix.campaign("bonus_check"))
    }

    @Test
    fun aWatchedRewardedVideoCountsOnceTowardTheNestedLimitWhenItsRewardIsGranted() {
        val talvotix = sdk.createLoaded()
        talvotix.campaign("rv_request")
        talvotix.trackImpression(CampaignType.REWARDED_VIDEO)
        talvotix.trackAdsImpression(CampaignType.REWARDED_VIDEO, ApplovinImpressionData("unit-1", "applovin", "imp-1", 0.25, "exact"))
        // The campaign is still offered after both the impression and the ad impression, because
        // only the reward grant counts toward the limit.
        assertEquals("rv_coins", talvotix.campaign("rv_request")?.name)

        talvotix.trackRewardGranted("coins_rv")
        assertNull(talvotix.campaign("rv_request"))
    }

    @Test
    fun transactionsReachTheStandIn() {
        val talvotix = sdk.createLoaded()
        // A group of 1 sends each transaction without waiting for a larger group.
        talvotix.tweakAnalyticsConfig(AnalyticsConfiguration(groupSize = 1, syncIntervalInSeconds = null))
        // Showing rv_request makes rv_coins the campaign that the income transaction reports.
        talvotix.campaign("rv_request")

        talvotix.trackIncomeTransaction("rewarded_video", listOf(BonusInfo("coins", 50, 150)), ProductInfo("coins_rv"))
        talvotix.trackExpenseTransaction(listOf(BonusInfo("coins", 30, 120, group = "shop")))
        talvotix.trackCorrectionTransaction(listOf(BonusInfo("coins", 20, 100)))

        // Events may arrive in any order, so they are sorted by bonus_balance descending: 150, 120
        // and 100 match income, expense and correction.
        val events = sdk.awaitEvents("Transaction", 3).sortedBy { it["bonus_balance"].asInt }.reversed()
        assertEquals(
            listOf("receive/rewarded_video/rv_coins/coins_rv", "spend/null/null/null", "spend_correction/null/null/null"),
            events.map { e ->
                listOf("transaction_type", "transaction_source", "campaignName", "product_id")
                    .joinToString("/") { e[it]?.takeUnless { v -> v.isJsonNull }?.asString ?: "null" }
            }
        )
        assertEquals(listOf(50, 30, 20), events.map { it["bonus_value"].asInt })
        // Only the expense was given a group, shop, and it is second after sorting.
        assertEquals("shop", events[1]["group"].asString)
    }
}
