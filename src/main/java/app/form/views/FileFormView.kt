/*
 * Shows a file element's uploaded pictures and PDFs in a list and edits that list in place.
 * bindElementData shows the element's files and subscribes to the adapter's clicks. Remove deletes
 * the file at its position, Open offers upload options to replace or remove it, and AddPdf offers
 * them to add one. Every edit goes through changed, which mutates the element's own list, redraws
 * it with showFiles and notifies the form. onValueSet shows or hides the validation error.
 */
package app.form.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.extensions.hide
import app.extensions.show
import app.formbuilder.ui.FileFormElement
import app.formbuilder.ui.FormBuilderContract
import app.formbuilder.ui.FormElement
import app.formbuilder.ui.FormElementView
import app.ui.files.FileClick
import app.ui.files.FileItem
import app.ui.files.FileType
import app.ui.files.MultiFileAdapter
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R
import imageupload.ImageUploadMode
import imageupload.ImageUploadOptions
import imageupload.showUploadOptions

/**
 * Uploaded pictures and PDFs, up to the element's maxCount: a tap on a file offers to replace or
 * remove it, its close button removes it, and the "add PDF" tile adds one.
 */
@SuppressLint("ViewConstructor")
class FileFormView(
    context: Context,
    private val fragmentManager: FragmentManager,
    private val lifecycleScope: LifecycleCoroutineScope,
    formBuilderContract: FormBuilderContract,
) : FormElementView<FormElement>(context, formBuilderContract) {
    /**
     * Inflated without attaching, then added as a child of this view.
     */
    private val root = LayoutInflater.from(context).inflate(R.layout.view_files, this, false).also { addView(it) }
    private val label: DescriptionTextView = root.findViewById(R.id.tvLabelTextbox)
    private val errorText: TextView = root.findViewById(R.id.tvError)
    private val adapter = MultiFileAdapter(formBuilderContract.disposables())

    init {
        root.findViewById<RecyclerView>(R.id.rvFiles).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
    }

    override fun bindElementData(element: FormElement) {
        super.bindElementData(element)
        setLabel(label, fragmentManager, lifecycleScope)
        val files = (element as FileFormElement).files
        showFiles(files)
        // The click subscription goes into the form's disposables, so it ends when the form clears
        // them.
        formBuilderContract.disposables().add(adapter.clicks.subscribe { click ->
            when (click) {
                is FileClick.Remove -> changed(files) { removeAt(click.position) }
                is FileClick.Open -> pick(files[click.position].substringAfterLast('/'), { changed(files) { removeAt(click.position) } }) {
                    // Open titles the options with the file's name and passes a remove callback,
                    // so removal is offered; an uploaded replacement takes the tapped position.
                    changed(files) { set(click.position, it) }
                }
                // AddPdf passes no remove callback, so the options are built without removal and
                // the upload is appended.
                FileClick.AddPdf -> pick(element.attributes().label, null) { changed(files) { add(it) } }
            }
        })
    }

    private fun pick(title: String?, onRemove: (() -> Unit)?, onUploaded: (String) -> Unit) {
        // The last argument offers removal only when onRemove is not null; the validation callback
        // reruns the element's validate.
        val options = ImageUploadOptions(null, null, null, ImageUploadMode.IMAGE_AND_PDF, "USER_INPUT", title, onRemove != null)
        showUploadOptions(this, options, onRemove, { formElement.validate() }, onUploaded)
    }

    /**
     * Mutates the element's list itself, so the answer changes with what is shown.
     */
    private fun changed(files: MutableList<String>, change: MutableList<String>.() -> Unit) {
        files.change()
        showFiles(files)
        notifyFormChanged()
    }

    private fun showFiles(files: List<String>) {
        val editable = isRequiredAndEditable()
        // A null maxCount never makes the list full; with maxCount 3, three files give full =
        // true.
        val full = formElement.attributes().maxCount?.let { files.size >= it } == true
        // The add tile always ends the list, flagged when the field isn't editable or is full; a
        // file at "a/b/c.pdf" is shown as "c.pdf".
        adapter.submitList(files.map { FileItem.File(it.substringAfterLast('/'), editable, FileType.of(it)) } + FileItem.AddPdf(!editable || full))
    }

    override fun onValueSet(value: String?) {
        // Null or empty hides the error; any other text shows it.
        errorText.text = value
        if (value.isNullOrEmpty()) errorText.hide() else errorText.show()
    }
}
