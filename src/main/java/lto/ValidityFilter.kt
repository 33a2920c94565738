/*
 * Returns true exactly when the owner's isExcluded check does, adding nothing.
 */
package lto

import com.talvotix.sdk.model.LtoInfo

internal class ValidityFilter(private val owner: LtoManager) : (LtoInfo) -> Boolean {
    override fun invoke(ltoInfo: LtoInfo): Boolean {
        return owner.isExcluded(ltoInfo)
    }
}
