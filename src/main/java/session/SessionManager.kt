/*
 * SessionManager puts off building SessionStorage until sessionStore.value is first read; the
 * default lazy is synchronized, so concurrent first reads still share one instance. SessionStorage
 * keeps three keys in session.prefs.
 */
package session

import android.content.Context
import com.talvotix.sdk.core.storage.PrefsStorage

/**
 * Holds the analytics session store, created on first use.
 */
internal class SessionManager(context: Context) {
    val sessionStore = lazy { SessionStorage(context) }
}

/**
 * The current session's id, open time and last activity time, kept across launches so that a
 * session left open can be reported on the next start.
 */
internal class SessionStorage(context: Context) : PrefsStorage(context, "session.prefs") {

    fun setSessionId(value: String) {
        prefs.edit().putString("session_id", value).apply()
    }

    fun setOpenTime(value: Long) = putLong("session_open_time", value)

    fun setLastTime(value: Long) = putLong("session_last_time", value)
}
