/*
 * Implements () -> ImpressionTracker over the SDK instance; the members are read on every invoke,
 * so each tracker gets the values they hold at that moment.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import campaign.ImpressionTracker

internal class ImpressionTrackerFactory(
    private val talvotix: Talvotix
) : () -> ImpressionTracker {

    /**
     * Each call builds a new ImpressionTracker; the five arguments are positional.
     */
    override fun invoke(): ImpressionTracker {
        return ImpressionTracker(
            talvotix.sessionCounter, talvotix.generalStorage,
            talvotix.ltoPrefsStorage, talvotix.countersStorage, talvotix.limitsHolder
        )
    }
}
