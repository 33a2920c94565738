package com.talvotix.sdk.features

import android.app.Activity
import android.net.ConnectivityManager
import com.talvotix.sdk.TalvotixRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The test context's stored features levels, music and sfx, files of the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoredAppFeaturesTest {

    @get:Rule
    val sdk = TalvotixRule()

    @Test
    fun contentDownloadsOnceThenALoadAnswersFromTheCache() {
        val features = sdk.createLoaded().storedAppFeatures
        assertEquals(sdk.server.fileUrl(LEVELS), features.feature("levels")?.url)
        // The first config load preloads the file.
        sdk.waitUntil("the preload") { sdk.server.served(PATH).isNotEmpty() }

        val content = features.loadContent("levels").blockingGet()
        assertEquals(File("src/test/stand-in/files", LEVELS).readText(), content.file.readText())
        // A load that starts while the preload is still finishing shares its download; a later one asks with the ETag.
        sdk.waitUntil("a load answered 304") {
            features.loadContent("levels").blockingGet().file == content.file && 304 in sdk.server.served(PATH)
        }
        // There were several loads but only one 200; every other load was answered by a 304 or
        // served from the cache.
        assertEquals(1, sdk.server.served(PATH).count { it == 200 })
    }

    @Test
    fun theBundledFeaturesAnswerBeforeTheContextLoads() {
        val features = sdk.createInitialized().storedAppFeatures
        // The .invalid top-level domain never resolves, so this URL was read from the bundled
        // config, not fetched.
        assertEquals("http://stand-in.invalid/files/levels.json", features.feature("levels")?.url)
    }

    @Test
    fun featuresWhoseUrlsEndInTheSameFileNameKeepTheirOwnContent() {
        val features = sdk.createLoaded().storedAppFeatures
        // Both URLs end in config.json, so content stored by file name alone would let one file
        // overwrite the other.
        val files = listOf("music", "sfx").map { features.loadContent(it).blockingGet().file }

        assertEquals(listOf("music", "sfx").map { File("src/test/stand-in/files/$it/config.json").readText() },
            files.map { it.readText() })
    }

    @Test
    fun aNewSessionAndTheNetworkComingBackPreloadTheFilesAgain() {
        val talvotix = sdk.createLoaded()
        sdk.waitUntil("the preload of the first config load") { sdk.server.served(PATH).size == 1 }
        // With no merge interval, the stop and the new activity below count as two sessions rather
        // than one resumed session.
        talvotix.setSessionMergeInterval(0)
        // The first session start finds the file loaded; the next session reloads it.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        Robolectric.buildActivity(Activity::class.java).setup()
        sdk.waitUntil("the preload of the new session") { sdk.server.served(PATH).size == 2 }

        val connectivity = sdk.app.getSystemService(ConnectivityManager::class.java)
        // Robolectric keeps the network callbacks the SDK registered; calling onAvailable on each
        // imitates the network coming back.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        // The first preload got 200; the session preload and the network preload both sent the
        // ETag and got 304.
        sdk.waitUntil("the preload after the network came back") { sdk.server.served(PATH) == listOf(200, 304, 304) }
    }

    private companion object {
        const val LEVELS = "levels.json"
        const val PATH = "/files/$LEVELS"
    }
}
