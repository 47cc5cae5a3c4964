// Stand-in for the Dhaval2404 ImagePicker library (com.github.dhaval2404:imagepicker), which is not served
// here; own code written from the app's calls, with only the members they use. start() opens
// ImagePickerActivity, which takes a picture with the camera or from the gallery, crops it to the asked
// ratio, scales it into the asked size and compresses it toward the asked file size, and hands the file
// back as the library does: an activity result (REQUEST_CODE) of RESULT_OK whose data is the file's URI,
// or RESULT_ERROR.
package com.github.dhaval2404.imagepicker

import android.content.Intent
import androidx.fragment.app.Fragment
import com.github.dhaval2404.imagepicker.constant.ImageProvider

object ImagePicker {
    const val REQUEST_CODE = 2404
    const val RESULT_ERROR = 64
    internal const val EXTRA_PROVIDER = "extra.image_provider"
    internal const val EXTRA_CROP_X = "extra.crop_x"
    internal const val EXTRA_CROP_Y = "extra.crop_y"
    internal const val EXTRA_MAX_WIDTH = "extra.max_width"
    internal const val EXTRA_MAX_HEIGHT = "extra.max_height"
    internal const val EXTRA_MAX_SIZE = "extra.image_max_size"

    fun with(fragment: Fragment) = Builder(fragment)

    class Builder(private val fragment: Fragment) {
        private val intent = Intent(fragment.requireContext(), ImagePickerActivity::class.java)

        fun provider(provider: ImageProvider) = apply { intent.putExtra(EXTRA_PROVIDER, provider.name) }

        /** Crops to the ratio [x]:[y]. */
        fun crop(x: Float, y: Float) = apply { intent.putExtra(EXTRA_CROP_X, x).putExtra(EXTRA_CROP_Y, y) }

        fun cropSquare() = crop(1f, 1f)

        /** Compresses toward [maxSize] KB. */
        fun compress(maxSize: Int) = apply { intent.putExtra(EXTRA_MAX_SIZE, maxSize * 1024L) }

        fun maxResultSize(width: Int, height: Int) = apply { intent.putExtra(EXTRA_MAX_WIDTH, width).putExtra(EXTRA_MAX_HEIGHT, height) }

        @Suppress("DEPRECATION")
        fun start() = fragment.startActivityForResult(intent, REQUEST_CODE)
    }
}
