/*
 * Wraps two LtoManager checks as one (LtoInfo) -> Boolean; an info matches when either
 * owner.inAppStatusFilter or owner.payingStatusFilter accepts it.
 */
package lto

import com.talvotix.sdk.model.LtoInfo

internal class InAppChangeFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        // Short-circuits: payingStatusFilter runs only when inAppStatusFilter returns false.
        return owner.inAppStatusFilter(ltoInfo) || owner.payingStatusFilter(ltoInfo)
    }
}
