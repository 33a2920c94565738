/*
 * Pairs a campaign with the source where it was shown. From that pair it derives the event name,
 * string-valued event params and a creative ID, plus hyphen-joined lookup keys built by the
 * top-level key functions below.
 */
package com.talvotix.sdk.model

/**
 * The campaign impression
 *
 * @property campaign The campaign impressed
 * @property source The source of the impression
 * @property isDefaultCampaign True if the impressed campaign is a default campaign
 * @property params The impression params
 */
public data class CampaignImpression(
    public val campaign: Campaign,
    public val source: ImpressionSource,
    public val isDefaultCampaign: Boolean,
    private val params: Map<String, Any>?
) {
    public val eventName: String
        get() = source.name

    /**
     * Each value is turned into text with toString. A null params map gives null rather than an
     * empty map.
     */
    public val eventParams: Map<String, String>?
        get() = params?.mapValues { it.value.toString() }

    /**
     * Returns the first match; a null productId matches only a nested campaign whose productId is
     * also null.
     */
    public fun nestedCampaign(productId: String?): NestedCampaign? =
        campaign.nestedCampaigns?.find { it.productId == productId }

    /**
     * Null when the campaign does not implement ICampaignWithCreative or has no creative.
     */
    public val creativeId: String?
        get() = (campaign as? ICampaignWithCreative)?.creative?.creativeId

    public val keyCampaignBySourceType: String
        get() = keyCampaignWithSourceType(campaign.name, source.type)

    public val keyCampaignBySource: String
        get() = keyCampaignWithSource(campaign.name, source.name, source.type)

    public val keyCampaignTypeBySourceType: String
        get() = keyCampaignTypeWithSourceType(campaign.type, source.type)
}

public fun keyCampaignWithSourceType(campaignName: String, type: ImpressionSource.SourceType): String =
    "$campaignName-${type.rawValue}"

/**
 * Example: name "spring", source "home" and a type whose rawValue is "x" give "spring-home-x".
 */
public fun keyCampaignWithSource(campaignName: String, source: String, type: ImpressionSource.SourceType): String =
    "$campaignName-$source-${type.rawValue}"

public fun keyCampaignTypeWithSourceType(
    campaignType: CampaignType,
    sourceType: ImpressionSource.SourceType
): String = "${campaignType.rawValue}-${sourceType.rawValue}"
