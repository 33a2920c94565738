/*
 * Gson model grouping optional splash screen, creative, banner position, promoted application and
 * promoted link data. Every field starts as null, so a key missing from the JSON stays null.
 */
package com.talvotix.sdk.model

import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.model.internal.BannerPosition
import com.talvotix.sdk.model.internal.PromotedApplication

class MetaInfo {

    @SerializedName("splashscreen")
    var splash: SplashscreenModel? = null

    @SerializedName("creative")
    var creative: CreativeModel? = null

    @SerializedName("banner_position")
    var bannerPosition: BannerPosition? = null

    @SerializedName("promoted_application")
    var application: PromotedApplication? = null

    @SerializedName("promoted_link")
    var promotedLink: String? = null
}
