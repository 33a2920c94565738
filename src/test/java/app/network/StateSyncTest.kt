/*
 * Each test builds a loaded SDK through TalvotixRule, with syncStateFilePath set to a file in the
 * app's files directory. It writes a marker value into that file and into two pref stores, then
 * runs saveState, restoreState or authorizeUser through sdk.await or sdk.waitUntil against the
 * rule's server. The assertions read back the three markers, the onRestore results and the
 * requests the server recorded, such as saveProgress, getProgress, getToken and reissueToken.
 */
package app.network

import com.talvotix.sdk.Talvotix
import com.talvotix.sdk.TalvotixRule
import com.talvotix.sdk.state.model.RestoreResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Saving and restoring state through the SDK's StateSyncManager against the stand-in's saveProgress/getProgress. */
@RunWith(RobolectricTestRunner::class)
class StateSyncTest {

    @get:Rule
    val sdk = TalvotixRule()

    private lateinit var talvotix: Talvotix
    /**
     * A getter, so the path follows sdk.app, which the rule provides for each test.
     */
    private val stateFile: File
        get() = File(sdk.app.filesDir, "game-state.json")
    private val restored = mutableListOf<RestoreResult>()

    /** The SDK's manager, the app keeping its own state in stateFile. */
    private fun stateSync(syncEnabled: Boolean = true): StateSyncManager {
        // The file path is part of the config the SDK is created with, so each test calls
        // stateSync once before anything else.
        talvotix = sdk.createLoaded(sdk.config.copy(syncStateFilePath = stateFile.path))
        if (syncEnabled) {
            talvotix.setSyncStateEnabled(true)
        }
        // Subscribing here, before any restore runs, puts every announced restore into restored.
        return talvotix.stateController.apply { onRestore.subscribe { restored.add(it) } }
    }

    /**
     * The state file, a general pref and a counter pref all hold value. A restore reloads the prefs
     * only when their file looks changed, and Robolectric's stat gives whole seconds: the values that
     * a restore replaces differ in length.
     */
    private fun StateSyncManager.write(value: String) {
        stateFile.writeText(value)
        // commit writes synchronously, so the values are on disk before the next SDK call.
        generalPrefs.prefs.edit().putString(KEY, value).commit()
        counterPrefs.prefs.edit().putString(KEY, value).commit()
    }

    private fun StateSyncManager.written(): List<String?> =
        listOf(stateFile.readText(), generalPrefs.prefs.getString(KEY, null), counterPrefs.prefs.getString(KEY, null))

    @Test
    fun saveThenRestoreGivesBackTheStateWrittenBeforeTheSave() {
        val sync = stateSync()
        sync.write("level 1")
        assertTrue(sdk.await { sync.saveState(7, it) }.getOrThrow())
        // Written after the save, so only a real restore brings back "level 1".
        sync.write("level 12")

        assertTrue(sdk.await { sync.restoreState(7, false, it) }.getOrThrow())

        assertEquals(listOf("level 1", "level 1", "level 1"), sync.written())
        assertEquals(listOf(RestoreResult(7)), restored)
    }

    @Test
    fun aFinishedSaveOrRestoreGetsNoSecondResultFromTheNextCall() {
        val sync = stateSync()
        sync.write("level 1")
        val saves = mutableListOf<Result<Boolean>>()
        // A callback collector instead of await: if a finished call's callback fired again on the
        // next call, saves would end up with two entries.
        sync.saveState(7) { saves += it }
        sdk.waitUntil("the first save") { saves.isNotEmpty() }
        assertTrue(sdk.await { sync.saveState(7, it) }.getOrThrow())

        val restores = mutableListOf<Result<Boolean>>()
        sync.restoreState(7, false) { restores += it }
        sdk.waitUntil("the first restore") { restores.isNotEmpty() }
        assertTrue(sdk.await { sync.restoreState(7, false, it) }.getOrThrow())
        // Exactly one true per list shows that each callback ran once.
        assertEquals(listOf(true, true), (saves + restores).map { it.getOrThrow() })
    }

    @Test
    fun aSaveAfterTheTokenExpiredIsRetriedOnceWithTheReissuedToken() {
        val sync = stateSync()
        sync.write("level 1")
        assertTrue(sdk.await { sync.saveState(7, it) }.getOrThrow())
        sdk.server.expireTokens()

        assertTrue(sdk.await { sync.saveState(7, it) }.getOrThrow())
        assertEquals(1, sdk.server.requests("reissueToken").size)
        // Three saves: the first one, the one rejected for the expired token, and its retry after
        // one reissue.
        assertEquals(3, sdk.server.requests("saveProgress").size)
    }

    @Test
    fun restoreWithNoSavedStateFailsWithoutChangingAnything() {
        val sync = stateSync()
        sync.write("level 1")

        // Nothing saved: the restore succeeds with false, nothing is written and no restore is announced.
        assertFalse(sdk.await { sync.restoreState(null, false, it) }.getOrThrow())

        // The missing state is asked for once, with no retry.
        assertEquals(1, sdk.server.requests("getProgress").size)
        assertEquals(listOf("level 1", "level 1", "level 1"), sync.written())
        assertEquals(emptyList<RestoreResult>(), restored)
    }

    @Test
    fun saveWhileSyncIsDisabledFails() {
        val sync = stateSync(syncEnabled = false)

        assertTrue(sdk.await { sync.saveState(null, it) }.isFailure)
        // The failure comes before any request is sent.
        assertEquals(emptyList<Any>(), sdk.server.requests("saveProgress"))
    }

    @Test
    fun aTokenOfAnotherClientChangesTheClientIdAndRestoresItsState() {
        val sync = stateSync()
        val signedInId = talvotix.getClientId()
        // The stand-in links the sign-in to this client, whose state is then saved.
        sync.authorizeUser("google", "user-1")
        sdk.waitUntil("the sign-in's token") { talvotix.getAuthManager().currentToken.isNotEmpty() }
        assertEquals("user-1", sdk.server.requests("getToken").last().getAsJsonObject("social")["id"].asString)
        sync.write("level 1")
        assertTrue(sdk.await { sync.saveState(null, it) }.getOrThrow())

        // Another install of the same user signs in: its token names the linked client.
        sync.clientProvider.setClientId("another-install")
        sync.write("level 12")
        val changes = mutableListOf<String>()
        // This subscribes after setClientId, yet the expected list starts with "another-install",
        // so the observable gives its current id to a new subscriber.
        talvotix.observeClientChanged().subscribe { changes.add(it) }
        sync.authorizeUser("google", "user-1")

        sdk.waitUntil("the restore") { restored.isNotEmpty() }
        assertEquals(signedInId, talvotix.getClientId())
        assertEquals(listOf("another-install", signedInId), changes)
        assertEquals(listOf("level 1", "level 1", "level 1"), sync.written())
        // The pending flag is cleared once the restore has finished.
        assertFalse(sync.localPrefs.isPendingRestore)
    }

    private companion object {
        const val KEY = "test_value"
    }
}
