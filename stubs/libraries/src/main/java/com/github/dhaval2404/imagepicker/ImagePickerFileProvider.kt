/*
 * Stand-in for dhaval2404 ImagePicker (com.github.dhaval2404.imagepicker), written from the app's calls, because no
 * registry serves it.
 *
 * Serves the files of cacheDir/image_picker as content://<package>.imagepicker.provider/<name>, so that the camera
 * app can write the photo there (declared in the app's manifest, see ImagePicker.kt).
 */
package com.github.dhaval2404.imagepicker

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class ImagePickerFileProvider : ContentProvider() {

    override fun onCreate() = true

    /**
     * Every file is typed image/jpeg here, whereas androidx FileProvider, which the library's
     * provider extends, derives the type from the file extension.
     */
    override fun getType(uri: Uri) = "image/jpeg"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val file = file(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns, 1)
        cursor.addRow(columns.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        })
        return cursor
    }

    /**
     * This gives null here, and update gives 0, whereas FileProvider throws
     * UnsupportedOperationException for both.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (file(uri).delete()) 1 else 0

    private fun file(uri: Uri): File {
        val name = uri.lastPathSegment
        if (name == null || name.contains('/') || name == "." || name == "..") throw FileNotFoundException(uri.toString())
        return File(directory(context!!), name)
    }

    companion object {
        fun directory(context: Context) = File(context.cacheDir, "image_picker").apply { mkdirs() }

        fun uriFor(context: Context, file: File): Uri = Uri.Builder().scheme("content")
            .authority(context.packageName + ".imagepicker.provider").appendPath(file.name).build()
    }
}
