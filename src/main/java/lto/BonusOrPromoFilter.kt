package lto

import com.talvotix.sdk.model.LtoInfo

internal class BonusOrPromoFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        // Short-circuits: spotCheck runs only when priorityCheck returns false.
        return owner.priorityCheck(ltoInfo) || owner.spotCheck(ltoInfo)
    }
}
