/*
 * Holds the values captured when update runs, and the same values are sent again on token retries.
 */
package campaign

import com.talvotix.sdk.model.config.AcquisitionCost
import app.ads.AdsRevenueStats
import com.talvotix.sdk.model.config.MediaSource

internal data class ContextRequest(
    val mediaSource: MediaSource,
    val acquisitionCost: AcquisitionCost,
    val adsRevenueStats: Map<String, AdsRevenueStats>
)
