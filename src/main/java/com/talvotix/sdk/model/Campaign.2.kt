package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.CardCreative
import com.talvotix.sdk.model.internal.CreativeResource
import com.talvotix.sdk.model.internal.CreativeResourceType

/**
 * Missing text, button and attribute fields become empty values, so the card holds no nulls.
 */
internal val CardCreativeModel.cardCreative
    get() = CardCreative(
        title = info.title.orEmpty(),
        text = info.text.orEmpty(),
        resource = getResource(info),
        actionBtn = info.actionBtn.orEmpty(),
        closeBtn = info.closeBtn.orEmpty(),
        attributes = info.attributes.orEmpty()
    )


/**
 * Lottie wins over compressed Lottie, which wins over image. When no URL is set, the result is an
 * IMAGE resource with an empty URL.
 */
private fun getResource(info: CardCreativeInfo): CreativeResource {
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
            CreativeResource(
                type = CreativeResourceType.IMAGE,
                url = info.imageUrl.orEmpty()
            )
        }
    }
}
