/*
 * Holds a campaign of an unhandled type and logs its info each time one is constructed.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.utils.Logger

data class UnsupportedCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo
) : Campaign() {
    init {
        Logger.log("Unsupported campaign detected (=$info)")
    }

    /**
     * Ignores newNested; copy() runs the constructor again, so the init log fires once more.
     */
    override fun copyCampaign(newNested: List<NestedCampaign>?): UnsupportedCampaign = copy()

}
