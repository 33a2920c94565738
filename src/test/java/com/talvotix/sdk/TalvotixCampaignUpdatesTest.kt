/*
 * Checks campaign-update subscriptions on a loaded SDK. A campaign is first returned by
 * campaign(trigger) and can then be subscribed by name. A tracked event that changes its nested
 * products pushes a new emission, and unsubscribing stops any further ones. The second test shows
 * that a subscription to an unknown name does not stop later subscriptions from being notified.
 */
package com.talvotix.sdk

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 16: a subscriber to a found campaign hears when its products change, until it unsubscribes.
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixCampaignUpdatesTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun aSubscribedCampaignIsSentAgainWhenItsProductsChange() {
        val talvotix = sdk.createLoaded()
        assertEquals("daily_gift", talvotix.campaign("bonus_check")?.name)
        // Each emission is mapped to its nested campaign names so the assertion compares plain
        // lists, and test() records every emission.
        val updates = talvotix.subscribeCampaignUpdates("daily_gift")
            .map { campaign -> campaign.nestedCampaigns.orEmpty().map { it.name } }.test()

        // The bonus reaches its session limit: the campaign now offers only the tip.
        talvotix.trackFreeBonusGranted("gift_50")
        assertEquals(listOf(listOf("daily_gift_tip")), updates.values())

        talvotix.unsubscribeCampaignUpdates("daily_gift")
        talvotix.trackOrdinaryProductUsed("tip_info")
        // Still one value, because the product use after unsubscribing would otherwise have
        // emitted a second list.
        assertEquals(1, updates.valueCount())
    }

    @Test
    fun aSubscriptionToACampaignNotFoundLeavesLaterSubscriptionsUpdated() {
        val talvotix = sdk.createLoaded()
        talvotix.campaign("bonus_check")
        talvotix.subscribeCampaignUpdates("no_such_campaign")
        val updates = talvotix.subscribeCampaignUpdates("daily_gift").test()

        talvotix.trackFreeBonusGranted("gift_50")
        assertEquals(1, updates.valueCount())
    }
}
