/*
 * Starts a session: it makes a random UUID the session id, sets it on the manager, sends one
 * APP_LAUNCH event carrying it, then writes it to the session store.
 */
package analytics.tracking

import com.talvotix.sdk.analytics.EventType
import com.talvotix.sdk.analytics.events.SimpleAnalyticsEvent
import com.talvotix.sdk.model.config.InAppStatus
import com.talvotix.sdk.model.config.SubscriptionState
import com.talvotix.sdk.utils.extensions.versionName
import java.util.UUID

internal class SessionStartAction(
    private val manager: AnalyticsManager
) : () -> Unit {

    override fun invoke() {
        val isBasicIntegration =
            manager.generalPrefs.prefs.getBoolean(
                "KEY_IS_BASIC_INTEGRATION", false
            )
        val sessionId = UUID.randomUUID().toString()
        // Set on the manager first, so every event sent after this point, including the report
        // sent by endSession, carries the new id.
        manager.sessionId = sessionId
        manager.apply {
            dispatchEvents(
                eventType = EventType.APP_LAUNCH,
                events = listOf(
                    SimpleAnalyticsEvent(
                        sessionId = sessionId,
                        subscriptionStatus = SubscriptionState.fromValue(localStorage.subscriptionState).stringValue,
                        inAppStatus = InAppStatus.fromValue(generalPrefs.inAppStatus).stringValue,
                        originalAppVersion = context.versionName,
                        sessionNumber = generalPrefs.prefs.getInt("session_counter", 0),
                        isBasicIntegration = isBasicIntegration,
                        sdkVersion = "5.0.4"
                    )
                )
            )
            // Stored last, so at the next launch the leftover-session check in AnalyticsManager's
            // init finds this id unless endSession has reset the store.
            sessionManagerLazy.value.sessionStore.value.setSessionId(sessionId)
        }
    }
}
