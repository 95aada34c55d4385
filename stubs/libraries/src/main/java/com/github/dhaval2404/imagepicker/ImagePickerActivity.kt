/*
 * Stand-in for dhaval2404 ImagePicker (com.github.dhaval2404.imagepicker), written from the app's calls, because no
 * registry serves it.
 *
 * Started through ImagePicker.Builder.createIntent (declared in the app's manifest, see ImagePicker.kt): opens the
 * camera app (asking for CAMERA first when the app's manifest declares it) or the system image picker, then copies
 * the image into cacheDir/image_picker, scaled down to the max size (EXIF rotation applied, date and GPS tags kept),
 * and returns RESULT_OK with its file:// Uri as data. Cancelled or failed (a toast says why): RESULT_CANCELED.
 */
package com.github.dhaval2404.imagepicker

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class ImagePickerActivity : Activity() {
    private var cameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // recreated while the camera or picker was open: its result comes to this instance
            cameraFile = savedInstanceState.getString(STATE_CAMERA_FILE)?.let { File(it) }
            return
        }
        if (!intent.getBooleanExtra(EXTRA_CAMERA, false)) {
            launch(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                REQUEST_GALLERY
            )
        } else if (cameraPermissionNeeded()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_PERMISSION)
        } else {
            openCamera()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        cameraFile?.let { outState.putString(STATE_CAMERA_FILE, it.path) }
    }

    /** A camera intent needs CAMERA granted when the app declares that permission. */
    private fun cameraPermissionNeeded(): Boolean {
        val declared = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                .requestedPermissions?.contains(Manifest.permission.CAMERA) == true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        return declared && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_PERMISSION) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) openCamera()
        else fail("Camera permission denied")
    }

    private fun openCamera() {
        val file = File(ImagePickerFileProvider.directory(this), "camera_${System.currentTimeMillis()}.jpg")
        cameraFile = file
        val uri = ImagePickerFileProvider.uriFor(this, file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newRawUri("", uri)
        launch(intent, REQUEST_CAMERA)
    }

    private fun launch(intent: Intent, requestCode: Int) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            fail("No app can take or pick an image")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            cameraFile?.delete()
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        val maxWidth = intent.getIntExtra(EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(EXTRA_MAX_HEIGHT, 0)
        val camera = cameraFile
        Thread {
            val result = runCatching {
                val source = if (requestCode == REQUEST_CAMERA) {
                    camera?.takeIf { it.length() > 0 } ?: throw IOException("The camera app saved no photo")
                } else {
                    copyToCache(data?.data ?: throw IOException("No image was picked"))
                }
                try {
                    scaled(source, maxWidth, maxHeight)
                } finally {
                    source.delete()
                }
            }
            runOnUiThread {
                result.onSuccess {
                    setResult(RESULT_OK, Intent().setData(Uri.fromFile(it)).setPackage(packageName))
                    finish()
                }.onFailure { fail(it.message ?: it.toString()) }
            }
        }.start()
    }

    /**
     * Failures end here with RESULT_CANCELED and a long toast. The library instead answers a
     * failure with its own ImagePicker.RESULT_ERROR code and puts the message in the result intent
     * for ImagePicker.getError. Callers of this stub therefore cannot tell a failure from a cancel
     * by the result code.
     */
    private fun fail(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun copyToCache(uri: Uri): File {
        val file = File(ImagePickerFileProvider.directory(this), "pick_${System.currentTimeMillis()}")
        val input = contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
        input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
        return file
    }

    /** A JPEG copy of source that fits maxWidth x maxHeight (0 = no limit); a JPEG that fits is copied as it is. */
    private fun scaled(source: File, maxWidth: Int, maxHeight: Int): File {
        val out = File(ImagePickerFileProvider.directory(this), "IMG_${System.currentTimeMillis()}.jpg")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("The file is not an image")
        val limited = maxWidth > 0 && maxHeight > 0
        val fits = !limited || (bounds.outWidth <= maxWidth && bounds.outHeight <= maxHeight)
        if (fits && bounds.outMimeType == "image/jpeg") {
            source.copyTo(out, overwrite = true)
            return out
        }
        var sample = 1
        while (limited && bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2
        }
        val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IOException("The image cannot be read")
        val exif = runCatching { ExifInterface(source.path) }.getOrNull()
        val scale = if (limited) minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height) else 1f
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate((exif?.rotationDegrees ?: 0).toFloat())
        }
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        FileOutputStream(out).use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (exif != null) {
            runCatching {
                val target = ExifInterface(out.path)
                for (tag in KEPT_TAGS) exif.getAttribute(tag)?.let { target.setAttribute(tag, it) }
                target.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                target.saveAttributes()
            }
        }
        return out
    }

    companion object {
        const val EXTRA_CAMERA = "imagepicker.camera"
        const val EXTRA_MAX_WIDTH = "imagepicker.max_width"
        const val EXTRA_MAX_HEIGHT = "imagepicker.max_height"
        private const val STATE_CAMERA_FILE = "imagepicker.camera_file"
        private const val REQUEST_GALLERY = 1
        private const val REQUEST_CAMERA = 2
        private const val REQUEST_PERMISSION = 3
        private val KEPT_TAGS = arrayOf(
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL
        )
    }
}
