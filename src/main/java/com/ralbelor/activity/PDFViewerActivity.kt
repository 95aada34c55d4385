/*
 * Shows a PDF either from a local path passed in the intent or from a URL that is cached as a file
 * and downloaded when needed. Load errors trigger a forced re-download, limited by a counter, and
 * the pending download is cancelled when the screen is destroyed.
 */
package com.ralbelor.activity

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.ralbelor.R
import com.ralbelor.util.IOUtil
import com.github.barteksc.pdfviewer.PDFView
import java.io.File

class PDFViewerActivity : BaseActivity() {

    companion object {
        const val FILE_PATH = "file_path"
        const val TITLE = "title"
        const val URL = "url"
    }

    private var downloadTask : DownloadFileTask? = null
    private var errorCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        // The title falls back from TITLE to a name taken from FILE_PATH, then from URL; it stays
        // null if none is set.
        var fileName = intent.getStringExtra(TITLE)
        if (fileName == null) {
            fileName = intent.getStringExtra(FILE_PATH)?.let { IOUtil.fileNameFromURL(it) }
            if (fileName == null) {
                fileName = intent.getStringExtra(URL)?.let { IOUtil.fileNameFromURL(it) }
            }
        }
        setActionBarTitle(fileName)

        val filePath = intent.getStringExtra(FILE_PATH)
        if (filePath != null) {
            showPdf(filePath)
        } else {
            checkFile(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled AsyncTask skips onPostExecute, so the callback never touches views after
        // destroy.
        downloadTask?.cancel(true)
    }

    /**
     * Does nothing without a URL extra; an existing cached file is shown unless forceDownload asks
     * to delete and fetch it again.
     */
    private fun checkFile(forceDownload: Boolean = false) {
        val url = intent.getStringExtra(URL)
        if (url != null) {
            val file = IOUtil.getFileFromUrl(url)
            if (file.exists()) {
                if (forceDownload) {
                    file.delete()
                    downloadFile(url, file)
                } else {
                    showPdf(file.absolutePath)
                }
            } else {
                downloadFile(url, file)
            }
        }
    }

    private fun showPdf(filePath: String) {
        findViewById<PDFView>(R.id.pdfView)
            .fromFile(File(filePath))
            .onError {
                // The post-increment lets errors 0, 1 and 2 retry, so at most three re-downloads
                // happen before errors are ignored.
                if (errorCount++ < 3) {
                    checkFile(true)
                }
            }
            .load()
    }

    private fun downloadFile(url: String, file: File) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        downloadTask = DownloadFileTask(file) {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            if (file.exists()) {
                showPdf(file.absolutePath)
            }
        }
        downloadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
    }

    override fun getActionBarLayout(): Int = R.layout.actionbar_questionnaire
}
