/*
 * File helpers for the app's private files folder: extracting a zip stream, replacing a file or
 * folder by rename, and reading and writing whole files.
 */
package tv.melsadex.sdk.util

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object IoUtils {
    fun getFilesDirPath(context: Context): String? = context.filesDir?.absolutePath

    /**
     * Extracts the archive into folder, creating it. The stream is left open for the caller.
     */
    fun unzip(zipSource: InputStream, folder: File) {
        val zip = ZipInputStream(zipSource)
        folder.mkdirs()
        while (true) {
            // nextEntry returns null after the last entry, and each entry name is used as a path
            // relative to folder.
            val entry = zip.nextEntry ?: break
            val file = File(folder, entry.name)
            if (entry.isDirectory) {
                file.mkdirs()
            } else {
                // Parents are created here because an archive need not list a directory entry
                // before the files inside it.
                file.parentFile?.mkdirs()
                // copyTo stops at the end of the current entry, since ZipInputStream reports end
                // of stream there.
                file.outputStream().use { zip.copyTo(it) }
            }
        }
    }

    /**
     * Moves a file or a folder, replacing what is at target.
     */
    fun moveFile(source: File, target: File) {
        // The old target is deleted before the rename, so if renameTo then fails, the target is
        // already gone while the source stays where it was.
        target.deleteRecursively()
        target.parentFile?.mkdirs()
        if (!source.renameTo(target)) {
            throw IOException("Unable to move $source to $target")
        }
    }

    /**
     * Null when the file is missing or unreadable.
     */
    fun readFile(file: File): String? =
        try {
            file.readText()
        } catch (e: IOException) {
            null
        }

    fun copyStreamToFile(inputStream: InputStream, file: File) {
        file.outputStream().use { inputStream.copyTo(it) }
    }

    /**
     * Returns false instead of throwing when nothing is deleted, which includes a folder that is
     * not empty.
     */
    fun deleteFile(file: File) = file.delete()
}
