/*
 * Turns a raw CampaignModel into a typed Campaign subclass chosen by the model's type, and builds
 * card creatives with their media resource from card creative models. Some types need a creative,
 * splash screen, banner position, promoted app or link; when that value is missing, createFrom
 * returns an UnsupportedCampaign instead of failing. Each LTO type builds the same shape as its
 * plain counterpart and adds an LTO context. The userId is used only by the promo app conversion
 * and the mixed nested-campaign conversion.
 */
package com.talvotix.sdk.model

import async.toCampaignInfo
import async.toCreative
import async.toLtoContext
import async.toNestedCampaigns
import async.toPromoApp
import com.talvotix.sdk.model.internal.CardCreative
import com.talvotix.sdk.model.internal.Creative
import com.talvotix.sdk.model.internal.CreativeResource
import com.talvotix.sdk.model.internal.CreativeResourceType
import com.talvotix.sdk.model.internal.Splashscreen

sealed class Campaign : ICampaign{
    companion object {
        /**
         * Regular branches pass the model's own type through, while the fallback results always
         * carry UNSUPPORTED; a null type is handled by the last branch.
         */
        fun createFrom(model: CampaignModel, userId: String): Campaign = when (model.type) {
            CampaignType.RATE_REVIEW -> {
                // Example: a RATE_REVIEW model with no info.creative leaves through the return in
                // the elvis, giving an UnsupportedCampaign typed UNSUPPORTED that still keeps the
                // model's campaign info.
                val creative = model.info?.creative?.let { Creative.createFromModel(it) }
                    ?: return UnsupportedCampaign(CampaignType.UNSUPPORTED, model.toCampaignInfo())
                RateReviewCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    creative
                )
            }

            CampaignType.NOTIFICATION -> {
                val creative = model.info?.creative?.let { Creative.createFromModel(it) }
                    ?: return UnsupportedCampaign(CampaignType.UNSUPPORTED, model.toCampaignInfo())
                NotificationCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    creative
                )
            }

            // Subscription, rewarded video, in-app and bonus campaigns have no fallback path, and
            // a null nested list becomes an empty list.
            CampaignType.SUBSCRIPTION ->
                SubscriptionCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList()
                )

            // An interstitial without a splash model cannot be shown, so it falls back to
            // UNSUPPORTED.
            CampaignType.INTERSTITIAL -> {
                val splashscreen = model.info?.splash?.let { Splashscreen.createFromModel(it) }
                    ?: return UnsupportedCampaign(
                        CampaignType.UNSUPPORTED,
                        model.toCampaignInfo()
                    )
                InterstitialCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    splashscreen
                )
            }

            // The banner position is required; without it the campaign becomes UNSUPPORTED.
            CampaignType.BANNER -> {
                val bannerPosition = model.info?.bannerPosition
                    ?: return UnsupportedCampaign(
                        CampaignType.UNSUPPORTED,
                        model.toCampaignInfo()
                    )
                BannerCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    bannerPosition
                )
            }

            CampaignType.REWARDED_VIDEO ->
                RewardedVideoCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList()
                )

            // Cross promotion and external campaigns both produce PromoCampaign. The only
            // difference is the promoted target: an app built with the user id, or a PromoLink
            // wrapping the link.
            CampaignType.CROSS_PROMO -> {
                val app = model.info?.application?.toPromoApp(userId)
                    ?: return UnsupportedCampaign(
                        CampaignType.UNSUPPORTED,
                        model.toCampaignInfo()
                    )
                PromoCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    app
                )
            }

            CampaignType.EXTERNAL -> {
                val externalLink = model.info?.promotedLink
                    ?: return UnsupportedCampaign(
                        CampaignType.UNSUPPORTED,
                        model.toCampaignInfo()
                    )
                PromoCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    PromoLink(externalLink)
                )
            }

            CampaignType.INAPP ->
                InAppCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList()
                )

            CampaignType.BONUS ->
                BonusCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList()
                )

            // Unlike the other branches, mixed campaigns convert their nested list with the user
            // id before use; a null result becomes an empty list.
            CampaignType.MIXED ->
                MixedCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns.toNestedCampaigns(userId) ?: emptyList()
                )

            // LTO branches mirror the plain ones above, including their fallbacks, and add the
            // context from toLtoContext.
            CampaignType.LTO_INAPP ->
                LtoInAppCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList(),
                    model.toLtoContext()
                )

            CampaignType.LTO_SUBSCRIPTION ->
                LtoSubscriptionCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList(),
                    model.toLtoContext()
                )

            CampaignType.LTO_EXTERNAL -> {
                val externalLink = model.info?.promotedLink
                    ?: return UnsupportedCampaign(
                        CampaignType.UNSUPPORTED,
                        model.toCampaignInfo()
                    )
                LtoPromoCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    PromoLink(externalLink),
                    model.toLtoContext()
                )
            }

            CampaignType.LTO_CROSS_PROMO -> {
                val app = model.info?.application?.toPromoApp(userId)
                    ?: return UnsupportedCampaign(
                        CampaignType.UNSUPPORTED,
                        model.toCampaignInfo()
                    )
                LtoPromoCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    app,
                    model.toLtoContext()
                )
            }

            CampaignType.LTO_REWARDED_VIDEO ->
                LtoRewardedVideoCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList(),
                    model.toLtoContext()
                )

            CampaignType.LTO_BONUS ->
                LtoBonusCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns ?: emptyList(),
                    model.toLtoContext()
                )

            CampaignType.LTO_MIXED ->
                LtoMixedCampaign(
                    model.type!!,
                    model.toCampaignInfo(),
                    model.toCreative(),
                    model.nestedCampaigns.toNestedCampaigns(userId) ?: emptyList(),
                    model.toLtoContext()
                )

            // A missing type and an explicit UNSUPPORTED both end here.
            null, CampaignType.UNSUPPORTED ->
                UnsupportedCampaign(CampaignType.UNSUPPORTED, model.toCampaignInfo())
        }
    }

    /**
     * Marked transient so serializers that honor the modifier, such as Gson by default, skip it;
     * subclasses supply their own list by overriding it.
     */
    @Transient
    internal open val nestedCampaigns: List<NestedCampaign>? = null

    internal abstract fun copyCampaign(newNested: List<NestedCampaign>? = null): Campaign

    abstract val type: CampaignType
    /**
     * Delegates to info, so it always matches the name in the campaign info.
     */
    val name: String
        get() = info.name
}

/**
 * Missing text fields become empty strings, so title, text, buttons and attributes are never null;
 * the media resource comes from getResource.
 */
internal val CardCreativeModel.cardCreative
    get() = CardCreative(
        title = info.title.orEmpty(),
        text = info.text.orEmpty(),
        resource = getResource(info),
        actionButton = info.actionBtn.orEmpty(),
        closeButton = info.closeBtn.orEmpty(),
        attributes = info.attributes.orEmpty()
    )


private fun getResource(info: CardCreativeInfo): CreativeResource {
    // Takes the first source present in a fixed order: Lottie, then compressed Lottie, then image.
    // Example: with both lottieUrl and imageUrl set, the result is LOTTIE and the image is
    // ignored.
    return when {
        info.lottieUrl != null -> {
            CreativeResource(
                type = CreativeResourceType.LOTTIE,
                url = info.lottieUrl!!
            )
        }
        info.compressedLottieUrl != null -> {
            CreativeResource(
                type = CreativeResourceType.COMPRESSED_LOTTIE,
                url = info.compressedLottieUrl!!
            )
        }
        else -> {
            // Reached only when neither Lottie URL is set; a missing imageUrl gives an IMAGE
            // resource with an empty url.
            CreativeResource(
                type = CreativeResourceType.IMAGE,
                url = info.imageUrl.orEmpty()
            )
        }
    }
}
