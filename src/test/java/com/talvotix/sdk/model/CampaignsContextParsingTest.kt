/*
 * Feeds JSON through JsonFacade into CampaignsContext and then parsedCampaigns. campaign_type
 * picks the campaign class, and nested info objects become typed splash, creative and destination
 * objects. JSON fields missing from the input come out as empty collections, not null.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.ImageCreative
import com.talvotix.sdk.model.internal.PopupSplash
import com.talvotix.sdk.utils.JsonFacade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The path the bundled config takes: JSON through JsonFacade into a CampaignsContext, then the typed campaigns. */
@RunWith(RobolectricTestRunner::class)
class CampaignsContextParsingTest {

    @Test
    fun `a context parses into typed campaigns`() {
        val json = """
            {"context_built_at": 1735689600.5,
             "limits": {"impression_per_session_limit": 3},
             "campaigns": [
               {"campaign_type": "interstitial", "name": "start", "placements": ["app_start"],
                "info": {"splashscreen": {"type": "popup", "context": {"exact_time": 1.5, "timeout": 4.0}}}},
               {"campaign_type": "inapp", "name": "offer", "subscription_status": "free_users",
                "info": {"creative": {"type": "image", "info": {"portrait": "p.png"}}},
                "nested_campaigns": [{"name": "offer_coins", "product_id": "coins_100",
                                      "type": "consumable_product_id", "product_context": {"coins": 100}}]},
               {"campaign_type": "external", "name": "site", "info": {"promoted_link": "https://example.com/site"}}
             ]}
        """
        val context = JsonFacade.fromJson(json, CampaignsContext::class.java)!!
        // The campaigns keep their JSON order, which the name list and the index casts below rely
        // on.
        val campaigns = context.parsedCampaigns("client-1")!!

        // The half second survives parsing; a delta of 0 demands the exact double.
        assertEquals(1735689600.5, context.contextBuildTime, 0.0)
        assertEquals(listOf("start", "offer", "site"), campaigns.map { it.name })

        val interstitial = campaigns[0] as InterstitialCampaign
        assertEquals(listOf("app_start"), interstitial.info.placements)
        val splash = interstitial.splash as PopupSplash
        assertEquals(1.5, splash.time, 0.0)

        val inApp = campaigns[1] as InAppCampaign
        assertEquals(CampaignSubscriptionStatus.FREE_USERS, inApp.info.subscriptionStatus)
        assertTrue(inApp.creative is ImageCreative)
        val product = inApp.products.single()
        assertEquals("coins_100", product.productId)
        // 100L passes only if the number parses as a Long, because a Double 100.0 is not equal to
        // it.
        assertEquals(100L, product.productContext["coins"])

        // campaign_type "external" maps to PromoCampaign, and promoted_link maps to a PromoLink
        // destination.
        val external = campaigns[2] as PromoCampaign
        assertEquals("https://example.com/site", (external.destination as PromoLink).url)
    }

    @Test
    fun `lists and maps missing from the JSON parse as empty`() {
        val json = """
            {"context_built_at": 1735689600.0,
             "limits": {"temporary_limits": [{"id": 7, "period": 60, "inapps_limits": {"period": 1}}]},
             "campaigns": [{"campaign_type": "inapp", "name": "offer",
                            "nested_campaigns": [{"name": "offer_coins", "product_id": "coins_100", "type": "consumable_product_id"}]}]}
        """
        val context = JsonFacade.fromJson(json, CampaignsContext::class.java)!!

        // The temporary limit has inapps_limits but no product list, and getIncludedProducts still
        // answers an empty list.
        assertEquals(emptyList<String>(), context.limits!!.tempLimits!!.single().getIncludedProducts())
        // A product without product_context gets an empty map rather than null.
        assertEquals(emptyMap<String, Any>(), (context.parsedCampaigns("client-1")!!.single() as InAppCampaign).products.single().productContext)
    }
}
