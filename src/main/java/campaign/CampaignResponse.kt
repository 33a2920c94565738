package campaign

import com.talvotix.sdk.model.Campaign
import com.talvotix.sdk.model.ImpressionSource

/**
 * Pairs a campaign with an impression source type.
 */
internal data class CampaignResponse(
    val campaign: Campaign,
    val sourceType: ImpressionSource.SourceType
)
