/*
 * Uses Kotlin ==, so the match is case-sensitive and info itself also matches.
 */
package lto

import com.talvotix.sdk.model.LtoInfo

// Matches infos with the same campaign name as this one
internal class ReplacedOfferFilter(private val info: LtoInfo) : (LtoInfo) -> Boolean {
    override fun invoke(it: LtoInfo): Boolean = it.campaignName == info.campaignName
}
