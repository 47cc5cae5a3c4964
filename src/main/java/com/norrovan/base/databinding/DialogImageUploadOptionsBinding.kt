/*
 * Looks up each view of the image upload options dialog once, when bind creates the binding, and
 * keeps them as typed fields.
 */
package com.norrovan.base.databinding

import android.view.View
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** View binding of dialog_image_upload_options. */
class DialogImageUploadOptionsBinding private constructor(val root: View) {
    /**
     * All lookups run when the binding is made, so the view passed to bind must be the inflated
     * dialog root.
     */
    val tvPickImageTitle: TextView = root.findViewById(R.id.tvPickImageTitle)
    val camera: View = root.findViewById(R.id.camera)
    val tvUseCamera: TextView = root.findViewById(R.id.tvUseCamera)
    val updatePhoto: View = root.findViewById(R.id.updatePhoto)
    val tvUsePhotoAlbum: TextView = root.findViewById(R.id.tvUsePhotoAlbum)
    val divider4: View = root.findViewById(R.id.divider4)
    val updatePdf: View = root.findViewById(R.id.updatePdf)
    val tvUsePdf: TextView = root.findViewById(R.id.tvUsePdf)
    val removeFile: View = root.findViewById(R.id.removeFile)
    val tvRemoveImage: TextView = root.findViewById(R.id.tvRemoveImage)

    companion object {
        // The constructor is private, so this is the only way to make the binding.
        fun bind(view: View) = DialogImageUploadOptionsBinding(view)
    }
}
