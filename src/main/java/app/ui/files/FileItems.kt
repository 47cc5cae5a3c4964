package app.ui.files

import diff.DiffCallback

enum class FileType {
    PDF, IMAGE;

    fun isImage() = this == IMAGE

    companion object {
        fun of(url: String) = if (url.endsWith(".pdf", ignoreCase = true)) PDF else IMAGE
    }
}

/** A row of the multi-file list: a file (view type 102) or the "add PDF" tile (101). */
sealed class FileItem(private val viewType: Int) {
    fun viewType() = viewType
    data class File(val name: String?, val closable: Boolean, val type: FileType) : FileItem(102)
    data class AddPdf(val disabled: Boolean) : FileItem(101)
}

class FileItemDiffCallback : DiffCallback<FileItem>()

sealed class FileClick {
    data class Remove(val position: Int) : FileClick()
    data class Open(val position: Int) : FileClick()
    object AddPdf : FileClick()
}
