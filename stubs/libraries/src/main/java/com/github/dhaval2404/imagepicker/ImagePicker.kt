/*
 * Stand-in for dhaval2404 ImagePicker (com.github.dhaval2404.imagepicker), written from the app's calls, because no
 * registry serves it.
 *
 * ImagePicker.with(activity).cameraOnly() | .galleryOnly() [.maxResultSize(w, h)].createIntent { intent -> ... }
 * hands over an intent for ImagePickerActivity; start it for a result. RESULT_OK comes with data.getData() = a file://
 * Uri of a JPEG in the app's cache (cacheDir/image_picker), no larger than maxResultSize (aspect kept, EXIF date and
 * GPS kept). The app's manifest must declare:
 *   <activity android:name="com.github.dhaval2404.imagepicker.ImagePickerActivity" android:exported="false"
 *       android:theme="@android:style/Theme.Translucent.NoTitleBar"
 *       android:configChanges="orientation|screenSize|keyboardHidden|screenLayout"/>
 *   <provider android:name="com.github.dhaval2404.imagepicker.ImagePickerFileProvider"
 *       android:authorities="<application id>.imagepicker.provider" android:exported="false"
 *       android:grantUriPermissions="true"/>
 * (the provider hands the camera app the file to write the photo to).
 */
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker private constructor() {

    class Builder(private val activity: Activity) {
        private var camera = false
        private var maxWidth = 0
        private var maxHeight = 0

        /** Take a photo with the camera app. */
        fun cameraOnly(): Builder {
            camera = true
            return this
        }

        /** Pick an image with the system picker (the default). */
        fun galleryOnly(): Builder {
            camera = false
            return this
        }

        /** Scale the result down to fit width x height pixels. */
        fun maxResultSize(width: Int, height: Int): Builder {
            maxWidth = width
            maxHeight = height
            return this
        }

        /** Gives the intent to start (for a result) to onResult. */
        fun createIntent(onResult: (Intent) -> Unit) {
            onResult(
                Intent(activity, ImagePickerActivity::class.java)
                    .putExtra(ImagePickerActivity.EXTRA_CAMERA, camera)
                    .putExtra(ImagePickerActivity.EXTRA_MAX_WIDTH, maxWidth)
                    .putExtra(ImagePickerActivity.EXTRA_MAX_HEIGHT, maxHeight)
            )
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity): Builder = Builder(activity)
    }
}
