/*
 * Implements () -> SessionMonitor; generalStorage is read when invoke runs, not when the factory
 * is built.
 */
package app.campaign

import com.talvotix.sdk.Talvotix
import app.session.SessionMonitor

/**
 * Each call builds a new SessionMonitor over talvotix's generalStorage.
 */
internal class SessionMonitorFactory(
    private val talvotix: Talvotix
) : () -> SessionMonitor {

    override fun invoke(): SessionMonitor {
        return SessionMonitor(talvotix.generalStorage)
    }
}
