package campaign

import com.talvotix.sdk.model.Campaign

/**
 * Predicate that is true when a campaign's name equals the given name exactly.
 */
internal class CampaignNameMatcher(private val name: String) : (Campaign) -> Boolean {
    override fun invoke(campaign: Campaign): Boolean = campaign.name == name
}
