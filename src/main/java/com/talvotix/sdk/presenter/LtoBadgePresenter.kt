/*
 * Loads a badge image from a URL into an ImageView with Glide, using an image from the app's
 * assets as the error image. The asset is read on every call. If it is missing or unreadable, the
 * failure is logged and no error image is set.
 */
package com.talvotix.sdk.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.Keep
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.talvotix.sdk.utils.Logger

class LtoBadgePresenter {
    companion object {
        @Keep
        @JvmStatic
        fun presentBadgeImage(
            context: Context,
            imageView: ImageView,
            imageUrl: String?,
            placeholder: String?
        ) {
            // A null placeholder name skips the asset read, leaving no error image.
            val placeholderDrawable: Drawable? = placeholder?.let {
                try {
                    context.assets.open(it).use {
                        Drawable.createFromStream(it, null)
                    }
                } catch (e: Exception) {
                    Logger.logError("Can't find placeholder image file: $placeholder", e)
                    null
                }
            }
            // DiskCacheStrategy.ALL keeps both source and transformed results on disk, and the
            // signature below ties cached entries to the URL.
            val options = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL)
            Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .error(placeholderDrawable)
                .signature(ObjectKey(imageUrl ?: ""))
                .apply(options)
                .into(imageView)
        }
    }
}
