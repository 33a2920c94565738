package com.talvotix.sdk.features

import com.talvotix.sdk.TalvotixRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The test context's stored feature levels, a file of the stand-in. */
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
        assertEquals(1, sdk.server.served(PATH).count { it == 200 })
    }

    private companion object {
        const val LEVELS = "levels.json"
        const val PATH = "/files/$LEVELS"
    }
}
