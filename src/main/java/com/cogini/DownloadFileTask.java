/*
 * Streams an HTTP body into a file in the background. onPreExecute shows the bar as indeterminate,
 * doInBackground copies the body in 8 KB reads and publishes whole percents, onProgressUpdate
 * turns the bar determinate, and onPostExecute or onCancelled hides it. The error field is only
 * written in doInBackground, so getError means something only once the task has ended.
 */
package com.cogini;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Runs an HTTP request and writes the body to a file, showing the progress on a ProgressBar
 * (indeterminate when the length is unknown; hidden at the end). The result is the file, or null
 * when the download failed (getError() tells why; a partial file is deleted). Subclasses act on the
 * result by overriding onPostExecute and calling super.
 */
public class DownloadFileTask extends AsyncTask<Void, Integer, File> {
    private final HttpClient client;
    private final HttpUriRequest request;
    private final File file;
    private final ProgressBar progressBar;
    /**
     * Null while running and after a successful download; holds the exception of a failed one.
     */
    private Exception error;

    public DownloadFileTask(HttpClient client, HttpUriRequest request, File file, ProgressBar progressBar) {
        this.client = client;
        this.request = request;
        this.file = file;
        this.progressBar = progressBar;
    }

    public Exception getError() {
        return error;
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
    }

    @Override
    protected File doInBackground(Void... none) {
        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Any non-2xx status, or a response without a body, is treated as a failure and goes
            // to the catch below like an I/O error.
            if (status < 200 || status >= 300 || entity == null) {
                throw new IOException("HTTP " + status + " for " + request.getURI());
            }
            long length = entity.getContentLength();
            // mkdirs creates missing parent directories; a file with no parent path skips this.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancelling stops the copy between reads; the exception sends it to the
                    // catch, which deletes the partial file, and AsyncTask then calls onCancelled
                    // instead of onPostExecute.
                    if (isCancelled()) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Content length is -1 when unknown, so no percent is published and the bar
                    // stays indeterminate. With length 20000 and done 8192, the percent is 8192 *
                    // 100 / 20000 = 40; the product is a long, so large files do not overflow.
                    if (length > 0) {
                        publishProgress((int) (done * 100 / length));
                    }
                }
            }
            return file;
        } catch (Exception e) {
            error = e;
            file.delete();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File result) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCancelled(File result) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
