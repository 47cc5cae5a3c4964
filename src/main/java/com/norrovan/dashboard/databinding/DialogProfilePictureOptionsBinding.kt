/*
 * Looks up the profile picture options dialog's views once and serves them through ViewBinding,
 * with getRoot returning the dialog root.
 */
package com.norrovan.dashboard.databinding

import android.view.View
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The views of dialog_profile_picture_options. */
class DialogProfilePictureOptionsBinding private constructor(private val root: View) : ViewBinding {
    val camera: View = root.findViewById(R.id.camera)
    val updatePhoto: View = root.findViewById(R.id.updatePhoto)
    val deletePhoto: View = root.findViewById(R.id.deletePhoto)
    val cancel: View = root.findViewById(R.id.cancel)
    val tvUseCamera: TextView = root.findViewById(R.id.tvUseCamera)
    val tvUsePhotoAlbum: TextView = root.findViewById(R.id.tvUsePhotoAlbum)
    val tvRemoveImage: TextView = root.findViewById(R.id.tvRemoveImage)
    val tvCancel: TextView = root.findViewById(R.id.tvCancel)

    /**
     * root is private, so getRoot is the only way to reach it.
     */
    override fun getRoot(): View = root

    companion object {
        @JvmStatic
        fun bind(view: View) = DialogProfilePictureOptionsBinding(view)
    }
}
