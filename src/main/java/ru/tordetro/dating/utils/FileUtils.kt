/*
 * Turns a content Uri into a real file for upload. It names the file from the provider's display
 * name and copies the bytes into cacheDir. Any exception along the way gives null.
 */
package ru.tordetro.dating.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FileUtils {

    /**
     * Copies the picked content into the app's cache (for a multipart upload); null on any failure.
     */
    fun getFileFromUri(context: Context, uri: Uri): File? = try {
        val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        // A display name with no dot, or none at all, is replaced by a timestamped .jpg name. A
        // repeated name overwrites the earlier cached file.
        val name = displayName?.takeIf { it.contains('.') } ?: "image_${System.currentTimeMillis()}.jpg"
        val file = File(context.cacheDir, name)
        // A null stream becomes an exception through !!, which the catch turns into null.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        file
    } catch (e: Exception) {
        null
    }
}
