package campaign

import com.talvotix.sdk.model.CampaignImpression

/**
 * An impression as it was shown, with the time it was recorded.
 */
internal data class PresentedImpression(val impression: CampaignImpression, val timestamp: Long)
