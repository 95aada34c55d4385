/*
 * Downloads one URL into a given file on a background thread, then runs an optional callback on
 * the main thread when done.
 */
package com.ralbelor.activity

import android.os.AsyncTask
import android.os.Environment
import com.ralbelor.util.IOUtil
import java.io.File

class DownloadFileTask(private val file: File, private val onCompleted: (() -> Unit)?) :
    AsyncTask<String, Void, File>() {

    override fun doInBackground(vararg params: String?): File {
        try {
            params.first()?.let { url ->
                val folder = File(Environment.getExternalStorageDirectory(), "ralbelor/resources")
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                IOUtil.downloadFile(url, file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Errors are only printed, so the same file comes back either way and callers must check
        // that it exists.
        return file
    }

    override fun onPostExecute(result: File?) {
        super.onPostExecute(result)
        onCompleted?.invoke()
    }
}
