// Part of the stand-in for the Dhaval2404 ImagePicker library (see ImagePicker.kt).
package com.github.dhaval2404.imagepicker.constant

/** Where the picked picture comes from. */
enum class ImageProvider { GALLERY, CAMERA }
