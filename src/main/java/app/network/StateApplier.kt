/*
 * Writes each non-empty part of a restored ApplicationState to its backing file, in a fixed order:
 * client state to the manager's statePath, then general prefs, then counter prefs. A null or empty
 * part is skipped. A missing path or prefs file is logged and that part is left unwritten, while
 * the remaining parts are still applied.
 */
package app.network

import com.talvotix.sdk.state.model.ApplicationState
import com.talvotix.sdk.utils.Logger
import com.talvotix.sdk.utils.extensions.saveDataToFile
import java.io.File

/**
 * Applies client state, shared preference prefs and counter prefs sequentially.
 */
internal class StateApplier(val manager: StateSyncManager) : (ApplicationState) -> Unit {

    override fun invoke(appState: ApplicationState) {
        // Apply client state first
        appState.clientState.takeIf { !it.isNullOrEmpty() }?.let {
            // A File is built only when statePath is set, so a null path reaches the error branch
            // instead of creating a file.
            val clientFile = manager.statePath?.let(::File)
            if (clientFile != null) {
                saveDataToFile(clientFile, it)
            } else {
                Logger.logError("Failed to apply client state: file path hasn't been specified.")
            }
        }

        // Then apply prefs sequentially
        appState.generalPrefs.takeIf { !it.isNullOrEmpty() }?.let {
            val file = manager.generalPrefs.getPrefsFile()
            if (file == null) {
                Logger.logError("Failed to apply general prefs: file was not found.")
            } else {
                saveDataToFile(file, it)
                // Refreshing happens only after the write, so generalPrefs is reloaded from the
                // file just written.
                manager.generalPrefs.refreshPrefs()
            }
        }

        appState.countersPrefs.takeIf { !it.isNullOrEmpty() }?.let {
            val file = manager.counterPrefs.getPrefsFile()
            if (file == null) {
                Logger.logError("Failed to apply counters prefs: file was not found.")
            } else {
                saveDataToFile(file, it)
                manager.counterPrefs.refreshPrefs()
            }
        }

    }
}
