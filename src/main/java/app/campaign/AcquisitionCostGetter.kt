/*
 * Returns talvotix.acquisitionCost on each call, untyped and possibly null.
 */
package app.campaign

import com.talvotix.sdk.Talvotix

class AcquisitionCostGetter(
    private val talvotix: Talvotix
) : () -> Any? {

    override fun invoke(): Any? {
        return talvotix.acquisitionCost
    }
}
