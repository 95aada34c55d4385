/*
 * Starts at most one worker thread per service instance, which reads the user's rows in
 * downloadAll and fetches each one through download. Bytes are streamed into a sibling ".part"
 * file that replaces the final file only after the whole body has arrived. The volatile stopped
 * flag is set by onDestroy on the main thread and polled by the worker between rows and between
 * buffers. A stop therefore ends the loop quickly and leaves the interrupted row unfinished. A
 * worker that ends without being stopped calls stopSelf.
 */
package com.ralbelor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.Upload;
import com.ralbelor.util.IOUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * Downloads the current user's resources (Resource rows) to IOUtil.getResourceFileByUrl(url) with
 * HTTP GET, one after the other, keeping each row's status, percentage and size up to date for
 * ResourceStatusActivity. Rows already downloaded whose file is still there are skipped; failed
 * ones are tried again at the next start. Stops itself when done; stopping it ends the download
 * in progress (its row is taken up again at the next start).
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * Written on the main thread and read on the worker thread, hence volatile; nothing in this
     * instance ever sets it back to false.
     */
    private volatile boolean stopped;
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands reuse the running worker; worker is never cleared, so a second
        // run needs a new service instance.
        if (worker == null) {
            // Read once on the calling thread, so the whole run serves the user who was logged in
            // when it started.
            final String username = UserInfo.getUsername();
            worker = new Thread(() -> {
                downloadAll(username);
                // After a stop, onDestroy is already under way, so calling stopSelf again is
                // skipped.
                if (!stopped) {
                    stopSelf();
                }
            }, TAG);
            worker.start();
        }
        // If the process is killed, the system does not restart the service; unfinished rows wait
        // for the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private void downloadAll(String username) {
        List<Resource> resources = Resource.getByUsername(username);
        for (Resource resource : resources) {
            if (stopped) {
                return;
            }
            File file = IOUtil.getResourceFileByUrl(resource.url);
            // A FINISHED row whose file has since been deleted is downloaded again, and so is
            // every row in any other status.
            if (Upload.Status.FINISHED.equals(resource.status) && file.exists()) {
                continue;
            }
            download(resource, file);
        }
    }

    private void download(Resource resource, File file) {
        // The row is saved as in progress before the network call, so the status screen shows it
        // at once.
        resource.status = Upload.Status.INPROGRESS;
        resource.percentage = 0;
        resource.message = "";
        resource.save();
        // Writing to a separate ".part" file means an interrupted transfer never replaces a good
        // file at the final name with a partial one.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            connection = (HttpURLConnection) new URL(resource.url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Any status other than 200 fails the row through the catch block.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length; the percentage then stays 0 until the
            // row is completed.
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (stopped) {
                        throw new IOException("stopped");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // The product is taken in long, so large files do not overflow; for example,
                    // 4096 bytes done of 8192 gives 4096 * 100 / 8192 = 50.
                    int percentage = length > 0 ? (int) (done * 100 / length) : 0;
                    // The row is saved only when the whole-number percentage changes, not once per
                    // 8 KB buffer.
                    if (percentage != resource.percentage) {
                        resource.percentage = percentage;
                        resource.save();
                    }
                }
            }
            // An older file is removed first because the result of File.renameTo onto an existing
            // file depends on the platform; failing to delete it or failing to rename makes the
            // row fail.
            if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            resource.size = (int) done;
            resource.percentage = 100;
            resource.status = Upload.Status.FINISHED;
            resource.endTime = new Date();
            resource.save();
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + resource.url, e);
            // Only the partial bytes are dropped; a file already at the final name is left as it
            // was.
            partFile.delete();
            // A stopped run marks the row WRITING instead of ERROR_DELAY, and neither is FINISHED,
            // so the next start retries the row; only failures that were not stops are reported to
            // Crashlytics.
            resource.status = stopped ? Upload.Status.WRITING : Upload.Status.ERROR_DELAY;
            resource.percentage = 0;
            resource.message = e.getMessage();
            resource.endTime = new Date();
            resource.save();
            if (!stopped) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
