/*
 * Checks where the loader script is read from. It comes either from the bundled archive, unpacked
 * under its version 33, or from a folder under files/melsadex named by its version. The most
 * recently modified folder is weighed against the bundled version. The file also checks that
 * removeLegacyAssets acts only once.
 */
package tv.melsadex.sdk.assets

import android.content.Context
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssetsStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val melsadexDir = File(context.filesDir, "melsadex")

    /**
     * setLastModified comes after the two files are written, since adding files changes the
     * folder's modification time; VERSION ends in a newline, yet the expected versions have none,
     * so the reading side must drop it.
     */
    private fun versionFolder(version: String, modified: Long) = File(melsadexDir, version).apply {
        mkdirs()
        resolve("VERSION").writeText("$version\n")
        resolve("adloader.min.js").writeText("loader $version")
        setLastModified(modified)
    }

    @Test
    fun bundledArchiveIsUnpackedUnderItsVersion() = runBlocking {
        val loader = GetAsset.getAdLoaderWithVersion(context)!!

        assertEquals("33", loader.assetVersion)
        assertTrue(loader.js.isNotEmpty())
        assertNotNull(GetAsset.getHTMLPlayer("33", context))
        assertNotNull(GetAsset.getJsAdCore("33", context))
    }

    @Test
    fun newestFolderIsUsedUnlessOlderThanBundled() {
        versionFolder("34", System.currentTimeMillis() - 60_000)
        assertEquals(AdLoaderJs("loader 34", "34"), AssetsStorage.loadAdLoaderJs(context, false))

        // A newer folder holding a version below 33 gives way to the bundled archive
        versionFolder("32", System.currentTimeMillis())
        // Folder 34 still exists, yet the result is the bundled 33: only the newest folder is
        // compared.
        assertEquals("33", AssetsStorage.loadAdLoaderJs(context, false)!!.assetVersion)
    }

    @Test
    fun legacyAssetsAreRemovedOnce() {
        val legacy = File(context.filesDir, "adcore.js").apply { writeText("old") }
        AssetsStorage.removeLegacyAssets(context)
        assertFalse(legacy.exists())

        // The second call leaves this file in place, so the first call must have recorded that the
        // cleanup is done.
        legacy.writeText("written after the cleanup")
        AssetsStorage.removeLegacyAssets(context)
        assertTrue(legacy.exists())
    }
}
