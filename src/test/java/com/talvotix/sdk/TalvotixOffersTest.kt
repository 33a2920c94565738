/*
 * Checks the life of a limited offer. Calling campaign with the store_open trigger launches
 * weekend_sale, which then appears in limitedOffers and on the added stream. completeOffer removes
 * it and emits on the removed, complete-offer and list streams. The second test checks that lists
 * already handed out do not change afterwards.
 */
package com.talvotix.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 11: the trigger store_open launches the test context's weekend_sale, limitedOffers lists it,
 * and completeOffer ends it with its events. Each list given out is the offers at its time.
 */
@RunWith(RobolectricTestRunner::class)
class TalvotixOffersTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun triggerLaunchesAnOfferAndCompleteOfferEndsIt() {
        val talvotix = sdk.createLoaded()
        val added = talvotix.observeOfferAdded().test()
        val removed = talvotix.observeOfferRemoved().test()
        val completed = talvotix.observeCompleteOfferEvents().test()
        // Each list emission is mapped to campaign names so the last one can be compared with an
        // empty list.
        val lists = talvotix.observeLimitedOffers().map { offers -> offers.map { it.campaignName } }.test()

        assertEquals("weekend_sale", talvotix.campaign("store_open")?.name)
        assertEquals(listOf("weekend_sale"), talvotix.limitedOffers.map { it.campaignName })
        assertEquals("weekend_sale", added.values().single().campaignName)

        talvotix.completeOffer("weekend_sale")
        assertTrue(talvotix.limitedOffers.isEmpty())
        assertEquals("weekend_sale", removed.values().single().campaignName)
        assertEquals("weekend_sale", completed.values().single().campaignName)
        assertEquals(emptyList<String>(), lists.values().last())
    }

    @Test
    fun keptOfferListsStayTheOffersOfTheirTime() {
        val talvotix = sdk.createLoaded()
        val lists = talvotix.observeLimitedOffers().test()
        talvotix.campaign("store_open")
        val launched = talvotix.limitedOffers

        talvotix.completeOffer("weekend_sale")
        // The sizes are 0, 1, 0: the subscription first gets the empty list, then the launched
        // offer, then the list after completion.
        assertEquals(listOf(0, 1, 0), lists.values().map { it.size })
        // The list taken before completion still holds one offer, so later changes never reach a
        // list already given out.
        assertEquals(1, launched.size)
    }
}
