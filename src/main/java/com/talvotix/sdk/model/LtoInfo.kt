package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.BadgeCreative
import com.talvotix.sdk.model.internal.CreativeResource
import com.talvotix.sdk.model.internal.CreativeResourceType

/**
 * The model that describes specific LTO
 */

@Keep
data class LtoInfo(
    @SerializedName("campaign")
    val campaignName: String,
    @SerializedName("spot")
    val spot: String,
    @SerializedName("spotImage")
    internal val defaultSpotImage: String?,
    /**
     * UNIX time at which LTO is considered as "started".
     */
    @SerializedName("startTime")
    val startTimeMillis: Long,
    @SerializedName("campaignInfo")
    internal val campaign: ILtoCampaign?,
    /**
     * Deadline for the given LTO campaign
     */
    @SerializedName("endTime")
    internal val offerEndTime: Long?,
    @SerializedName("hasPriority")
    internal val hasPriority: Boolean?,
    /**
     * Identifier of trigger which has triggered given LTO message.
     */
    @SerializedName("launchedTrigger")
    internal val launchedTrigger: String?
) {

    /**
     * UNIX time of the LTO campaign deadline. If available, [offerEndTime] will be used,
     * otherwise start time plus the campaign duration
     */
    val endTimeMillis: Long
        get() = offerEndTime ?: (startTimeMillis + (campaign?.ltoContext?.duration ?: 0))

    /**
     * Rebuilt on every read. The timer shows unless the badge's isTimerHidden is true, or the
     * tag's when the badge's is null; with both null it shows. Without a badge, every text is
     * empty and the resource is an image with an empty URL.
     */
    val badgeCreative: BadgeCreative
        get() = BadgeCreative(
            tag = campaign?.ltoContext?.badge?.tag.orEmpty(),
            title = campaign?.ltoContext?.badge?.title.orEmpty(),
            labelText = campaign?.ltoContext?.badge?.labelText.orEmpty(),
            resource = campaign?.ltoContext?.badge
                ?.let { getResource(it) }
                ?: CreativeResource(CreativeResourceType.IMAGE, ""),
            placeholder = defaultSpotImage,
            hasTimer = campaign?.ltoContext?.badge?.isTimerHidden ?: campaign?.ltoContext?.tag?.isTimerHidden != true,
            lastMinutesTimer = campaign?.ltoContext?.badge?.lastMinutesTimer,
            attributes = campaign?.ltoContext?.badge?.attributes.orEmpty()
        )

}

/**
 * The first URL present wins: Lottie before compressed Lottie before image. A missing image URL
 * becomes an empty one.
 */
private fun getResource(badge: BadgeCreativeInfo) = when {
    badge.lottieUrl != null -> CreativeResource(CreativeResourceType.LOTTIE, url = badge.lottieUrl!!)
    badge.compressedLottieUrl != null ->
        CreativeResource(CreativeResourceType.COMPRESSED_LOTTIE, url = badge.compressedLottieUrl!!)
    else -> CreativeResource(CreativeResourceType.IMAGE, url = badge.imageUrl.orEmpty())
}
