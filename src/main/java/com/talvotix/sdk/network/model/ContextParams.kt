/*
 * Holds context values for Gson under snake_case keys: scopes, denied testing campaign types,
 * acquisition attribution and cost fields, the mmp value and per-precision ad impression stats.
 */
package com.talvotix.sdk.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.talvotix.sdk.ads.AdsRevenuePrecisionStats

/**
 * Some property names differ from their keys: disabledCampaignTypes maps to
 * denied_testing_campaign_types and network to media_source. Only the last five fields default to
 * null, so callers may leave them out.
 */
@Keep
internal data class ContextParams(

    @SerializedName("scopes")
    val scopes: Set<String>,

    @SerializedName("denied_testing_campaign_types")
    val disabledCampaignTypes: Set<String>,

    @SerializedName("media_source")
    val network: String?,

    @SerializedName("acquisition_campaign_name")
    val campaign: String?,

    @SerializedName("acquisition_ad_group_name")
    val adGroup: String?,

    @SerializedName("acquisition_cost_value")
    val acquisitionCostValue: String? = null,

    @SerializedName("acquisition_cost_currency")
    val acquisitionCostCurrency: String? = null,

    @SerializedName("acquisition_cost_model")
    val acquisitionCostModel: String? = null,

    @SerializedName("mmp")
    val mmp: String? = null,

    @SerializedName("ad_impressions_by_precision")
    val adImpressionsByPrecision: Map<String, Map<String, AdsRevenuePrecisionStats>>? = null,
)
