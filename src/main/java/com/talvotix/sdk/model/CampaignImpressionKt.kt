@file:JvmName("CampaignImpressionKt")

package com.talvotix.sdk.model

public fun keyCampaignWithSourceType(campaignName: String, type: ImpressionSource.SourceType): String =
    "$campaignName-${type.rawValue}"

/**
 * Parts are joined with hyphens, e.g. campaign "Sale" and source "menu" give "Sale-menu-" plus the
 * type's rawValue.
 */
public fun keyCampaignWithSource(campaignName: String, source: String, type: ImpressionSource.SourceType): String =
    "$campaignName-$source-${type.rawValue}"

public fun keyCampaignTypeWithSourceType(
    campaignType: CampaignType,
    sourceType: ImpressionSource.SourceType
): String = "${campaignType.rawValue}-${sourceType.rawValue}"
