/*
 * Turns a NestedCampaign into one product subclass, chosen by its product type, and passes along
 * the shared id, context map and card creative plus any data that only that type needs. Callers
 * can read productContext as a typed object through parsedContext, which hands the map conversion
 * to JsonFacade. The factory returns null when the type is missing, or when a cross-promo entry
 * lacks its bundle id or promo link.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative
import com.talvotix.sdk.model.internal.PromotedApplication
import com.talvotix.sdk.utils.JsonFacade

/**
 * Because the class is sealed, a when over its subclasses can be exhaustive without an else
 * branch.
 */
sealed class CampaignProduct {
    abstract val productId: String
    abstract val productContext: Map<String, Any>
    abstract val creative: CardCreative?

    fun <T> parsedContext(classOfT: Class<T>): T? {
        return JsonFacade.createFromMap(productContext, classOfT)
    }

    companion object {
        /**
         * The factory is internal, so only code in the same module can build products from nested
         * campaigns.
         */
        internal fun createFromModel(campaign: NestedCampaign): CampaignProduct? {
            // A campaign with no type produces no product, so it returns null before any other
            // field is read.
            val productType = campaign.type ?: return null
            // This when is an expression with no else branch, so a new ProductType constant will
            // not compile until a branch here handles it.
            return when (productType) {
                // Both consumable kinds share one class, and the passed productType is what tells
                // them apart.
                ProductType.CONSUMABLE, ProductType.NON_CONSUMABLE -> {
                    CampaignInAppProduct(
                        campaign.productId,
                        campaign.productContext,
                        campaign.creativeModel?.cardCreative,
                        productType
                    )
                }
                // If count is missing, the product is built with a count of 0.
                ProductType.REWARDED -> {
                    CampaignRewardedProduct(
                        campaign.productId,
                        campaign.productContext,
                        campaign.creativeModel?.cardCreative,
                        campaign.count ?: 0
                    )
                }
                ProductType.SUBSCRIPTION -> {
                    CampaignSubscriptionProduct(
                        campaign.productId,
                        campaign.productContext,
                        campaign.creativeModel?.cardCreative
                    )
                }
                ProductType.BONUS -> {
                    CampaignBonusProduct(
                        campaign.productId,
                        campaign.productContext,
                        campaign.creativeModel?.cardCreative
                    )
                }
                ProductType.INFO -> {
                    CampaignInfoProduct(
                        campaign.productId,
                        campaign.productContext,
                        campaign.creativeModel?.cardCreative
                    )
                }
                // If linkUrl is missing, the link products get an empty string instead of null.
                ProductType.EXTERNAL_LINK -> {
                    CampaignExternalLinkProduct(
                        campaign.productId,
                        campaign.productContext,
                        campaign.creativeModel?.cardCreative,
                        campaign.linkUrl ?: ""
                    )
                }
                ProductType.DEEP_LINK -> {
                    CampaignDeepLinkProduct(
                        campaign.productId,
                        campaign.productContext,
                        campaign.creativeModel?.cardCreative,
                        campaign.linkUrl ?: ""
                    )
                }
                ProductType.CROSS_PROMO -> {
                    // Both values are required. For example, an application with a bundle id but
                    // no raw promo link makes the whole factory return null.
                    val bundleId = campaign.application?.bundleId ?: return null
                    val promoLink = campaign.application?.rawPromoLink ?: return null
                    CampaignCrossPromoProduct(
                        campaign.productId, campaign.productContext,
                        campaign.creativeModel?.cardCreative,
                        bundleId, promoLink
                    )
                }
            }
        }
    }
}
