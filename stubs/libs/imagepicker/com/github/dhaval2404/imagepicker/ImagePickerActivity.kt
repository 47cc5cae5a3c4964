// Part of the stand-in for the Dhaval2404 ImagePicker library (see ImagePicker.kt).
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.github.dhaval2404.imagepicker.constant.ImageProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.min

/** Takes the picture from the camera or the gallery, then returns the processed file. */
@Suppress("DEPRECATION")
class ImagePickerActivity : Activity() {
    private val capture get() = File(cacheDir, "image_picker/capture.jpg")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val pick = if (intent.getStringExtra(ImagePicker.EXTRA_PROVIDER) == ImageProvider.CAMERA.name) {
            capture.parentFile!!.mkdirs()
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.imagepicker.provider", capture))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        startActivityForResult(pick, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED)
        } else {
            try {
                setResult(RESULT_OK, Intent().setData(Uri.fromFile(process(data?.data ?: Uri.fromFile(capture)))))
            } catch (e: Exception) {
                setResult(ImagePicker.RESULT_ERROR, Intent().putExtra("extra.error", e.message))
            }
        }
        finish()
    }

    private fun process(source: Uri): File {
        var bitmap = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) } ?: error("Not an image")
        val cropX = intent.getFloatExtra(ImagePicker.EXTRA_CROP_X, 0f)
        val cropY = intent.getFloatExtra(ImagePicker.EXTRA_CROP_Y, 0f)
        // This stub crops by itself around the centre, with no screen to frame the picture, unlike
        // the library, whose crop step lets the user choose it. For example, 400×300 at 1:1 gives
        // width min(400, 300) = 300 and height 300, taken from x 50, y 0.
        if (cropX > 0 && cropY > 0) {
            val width = min(bitmap.width.toFloat(), bitmap.height * cropX / cropY).toInt()
            val height = (width * cropY / cropX).toInt()
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
        }
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            val scale = min(maxWidth / bitmap.width.toFloat(), maxHeight / bitmap.height.toFloat())
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        }
        val maxSize = intent.getLongExtra(ImagePicker.EXTRA_MAX_SIZE, 0)
        var quality = 100
        var bytes: ByteArray
        do {
            bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
            quality -= 10
        } while (maxSize > 0 && bytes.size > maxSize && quality > 0)
        return File(externalCacheDir ?: cacheDir, "image_picker_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
    }
}
