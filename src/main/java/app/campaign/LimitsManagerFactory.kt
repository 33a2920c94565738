/*
 * Implements () -> LimitsManager; each manager it returns starts with no limits, because
 * LimitsManager keeps them in its own field.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import campaign.LimitsManager

internal class LimitsManagerFactory(
    private val talvotix: Talvotix
) : () -> LimitsManager {

    override fun invoke(): LimitsManager {
        // Each call builds a new LimitsManager over talvotix's generalStorage.
        return LimitsManager(talvotix.generalStorage)
    }
}
