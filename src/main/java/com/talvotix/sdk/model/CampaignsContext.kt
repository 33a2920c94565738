/*
 * Holds the campaigns context that Gson fills from JSON, kept from shrinking by @Keep. Campaign
 * models stay raw until parsedCampaigns turns them into Campaign objects for a given user.
 */
package com.talvotix.sdk.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.features.model.FeatureConfig

@Keep
class CampaignsContext {
    @SerializedName("limits")
    var limits: Limits? = null

    @SerializedName("campaigns")
    var campaignModels: List<CampaignModel>? = null

    @SerializedName("product_ids")
    var defaultProducts: List<DefaultProduct>? = null

    /**
     * Unlike the other collections, content starts as an empty map, which remains when the key is
     * absent.
     */
    @SerializedName("content")
    var content: Map<String, ContentGroup> = mapOf()

    @SerializedName("default_content")
    var defaultContent: List<DefaultContentItem>? = null

    @SerializedName("app_features")
    var features: Map<String, FeatureConfig>? = null

    @SerializedName("stored_app_features")
    var veldaTo: Map<String, FeatureConfig>? = null

    @SerializedName("context_built_at")
    var contextBuildTime: Double = 0.0

    /**
     * Returns null when no campaigns were read. Otherwise it maps every model again on each call,
     * in the original order.
     */
    fun parsedCampaigns(userId: String): List<Campaign>? {
        return campaignModels?.map { Campaign.createFrom(it, userId = userId) }
    }
}
