/*
 * Manages versioned script assets under the app files directory's "melsadex" folder. A zip, either
 * bundled in the app assets or saved earlier as files/lib-js.zip, is unpacked into tmp/lib-js and
 * then placed in a folder named after the first line of its VERSION file. loadAdLoaderJs picks the
 * most recently modified version folder, falls back to the bundled archive when forced or when
 * that version is below 33, and then reads adloader.min.js from the folder. SharedPreferences hold
 * a stored timestamp and a flag that limits legacy file removal to one run.
 */
package tv.melsadex.sdk.assets

import android.content.Context
import android.text.TextUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import tv.melsadex.sdk.util.IoUtils
import tv.melsadex.sdk.utils.logger.MelsadexLog
import tv.melsadex.sdk.logging.sumo.SumoLogger

internal object AssetsStorage {
    /**
     * One preferences file, named from this class's canonical name, holds both the legacy-removal
     * flag and the timestamp.
     */
    private val PREFS_NAME = AssetsStorage::class.java.canonicalName + "_SP1"

    // Major version number, ignoring any suffix after '-'
    private fun String.parseVersion(): Int =
        substringBefore('-').toInt()

    /**
     * Only builds the path to a version folder and never checks that it exists; callers pass an
     * asset version as fileName.
     */
    private fun getMelsadexFile(context: Context, fileName: String): File? =
        try {
            File(getMelsadexDir(context), fileName)
        } catch (_: Throwable) {
            null
        }

    /**
     * Only the first line is read, since it holds the version name.
     */
    private fun File.readFirstLine(): String =
        bufferedReader().use { it.readLine() }

    private fun unzipLibJs(
        zipSource: InputStream,
        context: Context,
        shouldOverwrite: Boolean,
    ) {
        // Any exception here is logged and swallowed, for example a missing VERSION file or a null
        // files path, so callers cannot tell whether unpacking succeeded.
        try {
            val path = IoUtils.getFilesDirPath(context)!!
            val unzipTempDirectory = File(path).resolve("tmp").resolve("lib-js")

            // Clears leftovers from an earlier run so that files from another archive don't mix
            // into this one.
            unzipTempDirectory.deleteRecursively()

            // use closes the source stream even when unzip throws.
            zipSource.use {
                IoUtils.unzip(it, unzipTempDirectory)
            }
            // The target folder is named after the first line of the archive's VERSION file, e.g.
            // "33-rc" gives melsadex/33-rc.
            val version = unzipTempDirectory.resolve("VERSION").readFirstLine()
            val versionDir = File(getMelsadexDir(context), version)
            // Creates the melsadex folder so that the version folder has a parent to be moved
            // into.
            versionDir.parentFile!!.mkdirs()
            // A version that already exists and is not overwritten is only touched, so
            // getLatestVersionFolder, which sorts by modification time, picks it next; the fresh
            // copy is discarded.
            if (versionDir.exists() && !shouldOverwrite) {
                versionDir.setLastModified(System.currentTimeMillis())
                unzipTempDirectory.deleteRecursively()
            } else {
                // Otherwise the unpacked tree goes to the version folder, including when that
                // folder exists and overwriting was requested.
                IoUtils.moveFile(unzipTempDirectory, versionDir)
            }
        } catch (e: Exception) {
            MelsadexLog.e("AssetsStorage", "Error unzipping lib js", e)
            SumoLogger.getInstance()
                ?.logError("AssetsStorage", "Error unzipping lib", e)
        }
    }

    private fun getLatestVersionFolder(context: Context): File? =
        try {
            val filesDir =
                File(IoUtils.getFilesDirPath(context) + File.separator + "melsadex")
            // Chooses by modification time, not by version number, so a recently touched older
            // version wins over a newer one; gives null when the folder is absent or empty.
            filesDir.listFiles()?.sortedByDescending { it.lastModified() }?.firstOrNull()
        } catch (_: Throwable) {
            null
        }

    private fun getMelsadexDir(context: Context) =
        IoUtils.getFilesDirPath(context) + File.separator + "melsadex"

    private fun isV4AssetRemoved(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean("MELSADEX_V4_ASSET_REMOVED", false)

    private fun markV4AssetRemoved(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("MELSADEX_V4_ASSET_REMOVED", true)
            .apply()
    }

    /**
     * Gives 0 until setLastModified has stored a value.
     */
    fun getLastModified(context: Context): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong("_lastModified", 0L)

    /**
     * Reads melsadex/<assetVersion>/<fileName>; empty content is turned into null.
     */
    fun readCachedAsset(context: Context, assetVersion: String, fileName: String): String? =
        getMelsadexFile(context, assetVersion)?.let { dir ->
            IoUtils.readFile(File("${dir.path}${File.separator}$fileName"))?.takeIf { !TextUtils.isEmpty(it) }
        }

    // Falls back to the bundled lib-js.zip when forced or when the cached version is missing or older than 33
    fun loadAdLoaderJs(context: Context, force: Boolean): AdLoaderJs? {
        // Example: if the newest folder's VERSION reads "35-beta", parseVersion gives 35 and, when
        // not forced, "35-beta" is used as is; a version of "32", or force set to true, unpacks
        // the bundled zip instead.
        val dir = getLatestVersionFolder(context)
        val versionName =
            dir?.let { File(it, "VERSION").readFirstLine() }
                ?.takeIf { force.not() && it.parseVersion() >= 33 }
                ?: run {
                    // The stream is closed by unzipLibJs through use.
                    val inputStream =
                        context.assets.open("lib-js.zip")
                    unzipLibJs(
                        inputStream,
                        context,
                        force
                    )
                    // The fallback always names "33", whatever the bundled VERSION says, so the
                    // read below only finds the script when the archive unpacks to that folder.
                    33.toString()
                }

        // A missing or empty adloader.min.js makes the whole load return null.
        val js = readCachedAsset(
            context = context,
            assetVersion = versionName,
            fileName = "adloader.min.js",
        ) ?: return null

        return AdLoaderJs(
            js = js,
            assetVersion = versionName,
        )
    }

    fun setLastModified(context: Context, lastModified: Long) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong("_lastModified", lastModified).apply()
    }

    /**
     * Copies into a temp file under tmp first and only then moves it over files/lib-js.zip, so a
     * failed copy leaves the stored zip untouched.
     */
    fun saveLibJsZip(context: Context, inputStream: InputStream) {
        val outPath = File(IoUtils.getFilesDirPath(context), "tmp")
        val outFile = File(IoUtils.getFilesDirPath(context), "lib-js.zip")
        outPath.mkdirs()
        // createTempFile adds a unique part to the prefix, so concurrent saves don't share a name.
        val tmpFile = File.createTempFile("lib-js.zip", null, outPath)
        IoUtils.copyStreamToFile(inputStream, tmpFile)
        try {
            IoUtils.moveFile(tmpFile, outFile)
        } catch (e: Exception) {
            // A failed move removes the partial temp file before rethrowing to the caller.
            tmpFile.delete()
            throw e
        }
    }

    fun removeLegacyAssets(context: Context) {
        // The flag is set only after the three deletions, so each later call returns here at once.
        if (isV4AssetRemoved(context)) return
        val s = File.separator
        val path = IoUtils.getFilesDirPath(context)
        IoUtils.deleteFile(File(path + s + "melsadex-commander.min.js"))
        IoUtils.deleteFile(File(path + s + "melsadex-commander.min.js.gz"))
        IoUtils.deleteFile(File(path + s + "adcore.js"))
        markV4AssetRemoved(context)
    }

    fun reinstallFromZip(context: Context) {
        val outFile = File(IoUtils.getFilesDirPath(context), "lib-js.zip")
        // Throws before unzipLibJs can catch anything if saveLibJsZip never stored the zip; an
        // existing version folder is kept, not overwritten.
        val fis = FileInputStream(outFile)
        unzipLibJs(fis, context, false)
    }

    fun cleanOldVersions(context: Context) {
        // Keeps the three most recently modified entries, so five folders leave three; a reused
        // version touched by unzipLibJs counts as recent.
        File(getMelsadexDir(context)).listFiles()?.sortedByDescending { it.lastModified() }?.drop(3)
            ?.forEach {
                it.deleteRecursively()
            }
    }

}
