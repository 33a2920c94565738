/*
 * Checks that attribution set on a loaded SDK instance reaches the getContext request sent to the
 * test server. It also checks that the referrer, authorization, in-app and subscription statuses
 * change which campaigns and feature values the SDK returns. Each setter is expected to lead to a
 * new context request, which contextRequestWith polls for by a key and its value.
 */
package com.talvotix.sdk

import com.google.gson.JsonObject
import com.talvotix.sdk.model.config.AuthorizationStatus
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.MediaSource
import com.talvotix.sdk.model.config.SubscriptionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4 of the SDK as one whole: attribution reaches the context request; the user's statuses change the answers. */
@RunWith(RobolectricTestRunner::class)
class TalvotixAttributionTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun mediaSourceAndAcquisitionCostsReachTheContextRequest() {
        val talvotix = sdk.createLoaded()
        // Only the latest getContext request is examined, so older requests with other values
        // never satisfy the wait, and that same request is returned.
        fun contextRequestWith(key: String, value: String): JsonObject {
            sdk.waitUntil("a getContext request with $key=$value") {
                sdk.server.requests("getContext").lastOrNull()?.get(key)?.asString == value
            }
            return sdk.server.requests("getContext").last()
        }

        talvotix.setMediaSource(MediaSource("ads_network", "spring_campaign", "group_a"))
        val withSource = contextRequestWith("media_source", "ads_network")
        // The campaign and ad group names travel in the same request as the media source.
        assertEquals("spring_campaign", withSource["acquisition_campaign_name"].asString)
        assertEquals("group_a", withSource["acquisition_ad_group_name"].asString)

        // The cost is sent as "1.5", the currency is upper-cased from eur to EUR and the model is
        // lower-cased from CPI to cpi, while the earlier media source is kept.
        talvotix.updateAdjustCost(1.50, "CPI", "eur")
        val adjust = contextRequestWith("mmp", "adjust")
        assertEquals(listOf("1.5", "EUR", "cpi", "ads_network"), listOf("acquisition_cost_value",
            "acquisition_cost_currency", "acquisition_cost_model", "media_source").map { adjust[it].asString })

        // The integer 250 is sent as "2.5" and the null currency as USD.
        talvotix.updateAppsFlyerCost(250, null, "cpc", null)
        val appsFlyer = contextRequestWith("mmp", "appsflyer")
        assertEquals(listOf("2.5", "USD", "cpc"), listOf("acquisition_cost_value",
            "acquisition_cost_currency", "acquisition_cost_model").map { appsFlyer[it].asString })
    }

    @Test
    fun referrerAndStatusesChangeWhatCampaignAndFeaturesAnswer() {
        val talvotix = sdk.createLoaded()
        // partner_offer: referrer partner_1, authorized users, who never bought in-app.
        talvotix.referrerId = "partner_1"
        // With only the referrer set, partner_offer is not yet available.
        assertNull(talvotix.campaign("partner_check", silent = true))
        talvotix.authorizationStatus = AuthorizationStatus.AUTHORIZED
        assertEquals("partner_offer", talvotix.campaign("partner_check")?.name)
        // A different referrer excludes partner_offer again.
        talvotix.referrerId = "partner_2"
        assertNull(talvotix.campaign("partner_check", silent = true))
        talvotix.referrerId = "partner_1"
        // A tracked in-app purchase sets inAppStatus to PURCHASED, which excludes partner_offer.
        talvotix.trackInApp("partner_pack", 1.99, "USD")
        assertEquals(InAppStatus.PURCHASED, talvotix.inAppStatus)
        assertNull(talvotix.campaign("partner_check", silent = true))

        // premium_offer is for free users; bonus_coins is 500 for paid subscribers.
        assertNotNull(talvotix.campaign("settings_open", silent = true))
        // A free user gets 100 for bonus_coins, and the ACTIVE_PAID subscription changes it to
        // 500.
        assertEquals(100L, talvotix.features.getLong("bonus_coins"))
        talvotix.subscriptionStatus = SubscriptionState.ACTIVE_PAID
        assertNull(talvotix.campaign("settings_open", silent = true))
        assertEquals(500L, talvotix.features.getLong("bonus_coins"))
    }
}
