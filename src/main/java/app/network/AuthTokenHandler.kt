package app.network

import android.os.Handler
import android.os.Looper
import com.talvotix.sdk.network.jwt.DecodeException
import com.talvotix.sdk.network.jwt.JwtDecoder
import com.talvotix.sdk.utils.Logger
import counter.ClickScope
import counter.EventScope
import counter.ImpressionScope
import kotlin.jvm.internal.Ref

/**
 * Handler that resets sync state and triggers restore when auth token changes.
 */
class AuthTokenHandler(val manager: StateSyncManager) : (String) -> Unit {

    override fun invoke(token: String) {
        if (!manager.isStateSyncEnabled()) return

        // A token that fails to decode is logged and treated like a token without an issuer, so
        // the handler returns below.
        val payload = try {
            JwtDecoder.decodePayload(token)
        } catch (e: DecodeException) {
            Logger.logError("Can't decode jwt.", e)
            null
        }

        // Without a client id in the issuer there is nothing to compare, so no state is reset.
        val clientId = payload?.issuer?.clientId ?: return
        // The common client id takes precedence over the token client id when deciding whether the
        // client changed.
        val newClientId = payload.issuer.commonClientId ?: clientId
        val currentClientId = manager.clientProvider.storage.getClientId()
        val shouldRestore = newClientId != currentClientId

        Logger.log(
            "handleAuthToken shouldRestore=$shouldRestore. " +
                "CurrentClientId=${manager.clientProvider.storage.getClientId()} | TokenClientId=$clientId | CommonClientId=${payload.issuer.commonClientId}"
        )

        if (!shouldRestore) return

        val isSandbox = manager.generalPrefs.prefs.getBoolean("KEY_IS_SANDBOX", false)
        // The new client id is set before sync is marked pending and counters are reset.
        manager.clientProvider.changeId(newClientId, isSandbox)
        manager.localPrefs.setSyncPending(true)

        manager.analyticsTracker.handlers.values.forEach { it.reset() }
        manager.campaignsTracker.resetSessionCounters()
        manager.campaignsTracker.scheduleDailyReset()

        // Version-scoped counters are cleared only when the session counter storage is empty.
        if (manager.campaignsTracker.sessionCounter.storage.count() == 0) {
            manager.campaignsTracker.versionCounters.reset(ClickScope.VERSION)
            manager.campaignsTracker.nameCounters.reset(EventScope.VERSION)
            manager.campaignsTracker.bySourceTypeCounters.storage.remove(EventScope.VERSION.key)
            manager.campaignsTracker.bySourceCounters.storage.remove(EventScope.VERSION.key)
            manager.campaignsTracker.campaignTypeCounters.storage.remove(EventScope.VERSION.key)
            manager.campaignsTracker.sourceTypeCounters.storage.remove(EventScope.VERSION.key)
            manager.campaignsTracker.keyTypeCounters.storage.remove(EventScope.VERSION.key)
            manager.campaignsTracker.sessionFlags.reset(ImpressionScope.VERSION)
        }

        // The counter starts at zero, so the first retry waits 2 s. Retries are posted to the main
        // thread.
        val ref = Ref.IntRef()
        val handler = Handler(Looper.getMainLooper())
        manager.restoreState(null, true, RestoreRetryCallback(ref, handler, manager))
    }
}
