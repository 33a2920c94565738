/*
 * Receives the bitmap Glide decoded for an image creative and hands it to
 * CampaignImageLoadedAction, which decides whether to show it.
 */
package app.campaign.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Glide target used when loading a campaign image creative.
 */
internal class ImageCreativeTarget(
    private val onImageLoaded: CampaignImageLoadedAction,
) : CustomTarget<Bitmap>() {
    override fun onResourceReady(
        resource: Bitmap,
        transition: Transition<in Bitmap>?,
    ) {
        // The image is shown only if the action's wait flag is still set.
        onImageLoaded(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) = Unit
}
