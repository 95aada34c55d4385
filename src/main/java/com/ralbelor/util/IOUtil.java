package com.ralbelor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Files of the app: form attachments and pictures (app storage), downloaded resources (shared
 * storage, folder ralbelor/resources), and the file kinds by extension.
 */
public class IOUtil {
    public static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"};
    public static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "aac", "wav", "ogg", "oga", "amr", "flac"};
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "m4v", "3gp", "webm", "mkv", "mov", "avi"};
    /**
     * Sections of the resource list: resources waiting for download, by kind (1 pdf, 2 image, 3 video,
     * 4 audio, 5 other), and resources whose download failed.
     */
    public static final String[] FILE_CATEGORIES = {"Pending", "PDF", "Image", "Video", "Audio", "Other", "Not Download"};

    private static final String ATTACHMENTS_DIR = "attachments";
    private static final String IMAGES_DIR = "images";
    private static final String RESOURCES_DIR = "ralbelor/resources";
    private static final int MAX_IMAGE_SIDE = 1024;

    /**
     * A form attachment (file, recording) of this name, in the app's storage.
     */
    public static File getFile(Context context, String name) {
        return new File(dir(context, ATTACHMENTS_DIR), name);
    }

    /**
     * A form picture of this name (its Image row id), in the app's storage.
     */
    public static File getImageFile(Context context, String name) {
        return new File(dir(context, IMAGES_DIR), name);
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Shows a form picture, scaled down to at most 1024 pixels a side.
     */
    public static void loadImageToImageView(Context context, String imageId, ImageView imageView) {
        File file = getImageFile(context, imageId);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Copies the whole input to the output; neither is closed.
     */
    public static void copyAll(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The last segment of the URL's path (decoded), e.g. "guide.pdf" for
     * "https://host/files/guide.pdf?v=2"; a plain file path gives its file name.
     */
    public static String fileNameFromURL(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * A file name that stands for the whole URL (host and path, other characters turned into "_"),
     * so that different URLs get different local files; the extension is kept.
     */
    public static String createNameFromURL(String url) {
        Uri uri = Uri.parse(url);
        String name = (uri.getHost() != null ? uri.getHost() : "") + uri.getPath();
        if (uri.getQuery() != null) {
            String ext = getFileExtension(url);
            name += "_" + Integer.toHexString(uri.getQuery().hashCode()) + (ext.isEmpty() ? "" : "." + ext);
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The extension of the URL's or path's file name, lower case and without the dot; "" when there
     * is none.
     */
    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String path = url;
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
    }

    /**
     * The local copy of a downloaded resource (shared storage, ralbelor/resources).
     */
    public static File getResourceFileByUrl(String url) {
        return new File(new File(Environment.getExternalStorageDirectory(), RESOURCES_DIR), createNameFromURL(url));
    }

    /**
     * The local copy of a document opened from its URL; the same place as the resources.
     */
    public static File getFileFromUrl(String url) {
        return getResourceFileByUrl(url);
    }

    /**
     * GETs the URL into the file (written under a temporary name, renamed when complete).
     */
    public static void downloadFile(String url, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File part = new File(file.getPath() + ".part");
        try (Response response = NetworkUtil.okHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                copyAll(in, out);
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot write " + file);
        }
    }
}
