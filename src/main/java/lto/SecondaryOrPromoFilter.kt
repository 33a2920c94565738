package lto

import com.talvotix.sdk.model.LtoInfo

internal class SecondaryOrPromoFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        // Short-circuits: spotCheck is evaluated only when startCheck returns false.
        return owner.startCheck(ltoInfo) || owner.spotCheck(ltoInfo)
    }
}
