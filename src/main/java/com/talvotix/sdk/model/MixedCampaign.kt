/*
 * A campaign whose nested entries are exposed as products next to its creative. copyCampaign
 * rebuilds it, keeping the current nested list when newNested is null.
 */
package com.talvotix.sdk.model

import com.talvotix.sdk.model.internal.Creative

open class MixedCampaign(
    override val type: CampaignType,
    override val info: CampaignInfo,
    override val creative: Creative,
    override val nestedCampaigns: List<NestedCampaign>
) : Campaign(), ICampaignWithCreative, ICampaignWithProducts {

    override val products: List<CampaignProduct>
        get() {
            val products = mutableListOf<CampaignProduct>()
            // The list is rebuilt on every read and keeps the nested order. Entries for which
            // createFromModel gives null are skipped, so three entries with one null result give
            // two products.
            nestedCampaigns.forEach {
                CampaignProduct.createFromModel(it)?.let { products.add(it) }
            }
            return products
        }

    override fun copyCampaign(newNested: List<NestedCampaign>?) =
        MixedCampaign(
            type,
            info,
            creative,
            newNested ?: nestedCampaigns
        )
}
