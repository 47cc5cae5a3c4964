package app.uiactions

import app.chooser.FileChooser

/** A screen that uploads picked files: its chooser, and its action handling. */
interface ImageUploadContract : FragmentActionUi {
    fun getFileChooser(): FileChooser?
}
