package app.campaign

import com.talvotix.sdk.model.CampaignsContext
import io.reactivex.functions.BiFunction

// Combines a trigger with the loaded context, keeping only the context
class CampaignsContextZipper : BiFunction<Unit, CampaignsContext, CampaignsContext> {

    /**
     * facts carries no data; only its arrival decides when context passes.
     */
    override fun apply(facts: Unit, context: CampaignsContext): CampaignsContext {
        return context
    }
}
