/*
 * Returns true when the campaign's authorization status requirement doesn't correspond to the
 * locally stored status; missing data returns false.
 */
package lto

import com.talvotix.sdk.model.LtoInfo
import com.talvotix.sdk.model.config.AuthorizationStatus

internal class AuthorizationFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return ltoInfo.campaign?.info?.authorizationStatus?.let {
            !it.isCorresponded(AuthorizationStatus.fromValue(owner.localPrefs.authorizationStatus))
        } ?: false
    }
}
