package com.ralbelor.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Downloads the body of one request into a directory, a step at a time: start() sends the
 * request, each step() copies one block, until isFinished(). The file is named from the request's
 * URI (deterministicFilenameFromUri), so a finished download is found again by that name; until
 * it is complete the data goes to a ".part" file beside it.
 */
public class Download {
    private static final int BLOCK_SIZE = 16 * 1024;

    private final HttpUriRequest request;
    private final File dir;
    private String mimeType;
    private File file;
    private File partFile;
    private InputStream in;
    private OutputStream out;
    private boolean finished;
    private final byte[] buffer = new byte[BLOCK_SIZE];

    /**
     * @param mimeType the type to open the file with; null takes the reply's Content-Type
     */
    public Download(HttpUriRequest request, File dir, String mimeType) {
        this.request = request;
        this.dir = dir;
        this.mimeType = mimeType;
    }

    /**
     * The file in dir for a URI: its last path segment, e.g. ".../docs/report.pdf" gives
     * "report.pdf"; a URI without a path segment gives its host, or "download".
     */
    public static File deterministicFilenameFromUri(Uri uri, File dir) {
        String name = uri.getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(uri.getHost()) ? "download" : uri.getHost();
        }
        return new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
    }

    public void start(HttpClient client) throws IOException {
        HttpResponse response = client.execute(request);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        if (status >= 400 || entity == null) {
            throw new IOException("Download failed: " + response.getStatusLine());
        }
        if (mimeType == null) {
            Header contentType = entity.getContentType();
            if (contentType != null) {
                // "application/pdf; charset=..." gives "application/pdf"
                mimeType = contentType.getValue().split(";")[0].trim();
            }
        }
        file = deterministicFilenameFromUri(Uri.parse(request.getURI().toString()), dir);
        partFile = new File(dir, file.getName() + ".part");
        in = entity.getContent();
        out = new FileOutputStream(partFile);
    }

    public void step() throws IOException {
        if (finished) {
            return;
        }
        int n = in.read(buffer);
        if (n < 0) {
            in.close();
            out.close();
            if (file.exists()) {
                file.delete();
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
            finished = true;
        } else {
            out.write(buffer, 0, n);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public File getFile() {
        return file;
    }

    public String getMimeType() {
        return mimeType;
    }
}
