/*
 * Reads raw resources as text and turns a Uri into a File that can be opened by path. A file uri
 * is used where it is, and the content behind any other uri is copied into the cache directory.
 */
package com.lorvolia.base.utils

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.provider.OpenableColumns
import androidx.annotation.RawRes
import java.io.File

object FileUtils {

    fun readStringFromRawResFile(resources: Resources, @RawRes id: Int): String =
        resources.openRawResource(id).bufferedReader().use { it.readText() }

    /**
     * The file behind a uri: a file:// uri is used in place, a content:// uri is copied into the
     * cache under its display name. Null when the uri cannot be read.
     */
    fun getFile(context: Context, uri: Uri): File? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path?.let { File(it) }
        var name = "upload_${System.currentTimeMillis()}"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // File(...).name keeps only the last segment of the display name, so "a/b.pdf" becomes
            // "b.pdf". A name that is empty, "." or ".." keeps the timestamped name set above.
            if (it.moveToFirst() && !it.isNull(0)) name = File(it.getString(0)).name.takeIf { n -> n.isNotEmpty() && n != "." && n != ".." } ?: name
        }
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val file = File(context.cacheDir, name)
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file
    }
}
