/*
 * Returns true when the campaign's in-app status requirement doesn't correspond to the stored
 * general in-app status; missing data returns false.
 */
package lto

import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.config.InAppStatus

internal class InAppStatusFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.campaign?.info?.inAppStatus?.let {
            !it.isCorresponded(InAppStatus.fromValue(owner.generalPrefs.inAppStatus))
        } ?: false
    }
}
